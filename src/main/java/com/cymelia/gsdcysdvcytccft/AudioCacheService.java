package com.cymelia.gsdcysdvcytccft;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This is a started and bound service that wraps an AudioCacheMap. Saving and loading are done by
 * separate services, and their results arrive through the inner receivers. At most one save and
 * one load are tracked at a time.
 */
public class AudioCacheService extends Service implements CacheLoader
{
  // Saves and loads the audio cache from a data file. Maintains the audio cache state
  // and provides access to it's data between activity instances.

  // Constants

  // Loader actions.

  public static final String ACTION_START_INTENT =
    "com.cymelia.gsdcysdvcytccft.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE_INTENT =
    "com.cymelia.gsdcysdvcytccft.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE_INTENT =
    "com.cymelia.gsdcysdvcytccft.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM_INTENT =
    "com.cymelia.gsdcysdvcytccft.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD_INTENT =
    "com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE_FILE_INTENT =
    "com.cymelia.gsdcysdvcytccft.AudioCache.action.DELETE";

  // Broadcast actions.

  public static final String BROADCAST_LOADED_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_SAVED_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_ERROR_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_CANCELLED_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_DOWNLOADED_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_DOWNLOADING_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_ALREADY_IN_CACHE_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_DELETED_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_STATUS_CHANGED_ACTION =
    "com.cymelia.gsdcysdvcytccft.AudioCache.broadcast.STATUS_CHANGE";

  // Extras

  // The Intent extra used to specify the cache file name.

  public static final String FILENAME_EXTRA =
    "com.cymelia.gsdcysdvcytccft.extra.FILENAME";

  // Fields

  // The name of the currently loaded cache (the file that's currently loaded), if any.

  private String loadedFile = "";

  // The name of the pending cache to load after the current saving task is complete, if any.

  private String pendingFile = "";

  // The cached song data.

  private CacheLoader cache = new AudioCacheMap();

  // The main thread message handler.

  private final Handler handler = new Handler();

  // A value indicating whether a save is in progress.

  private boolean saving;

  // The currently-saving file name.

  private String savingFile;

  // A value indicating whether a load is in progress.

  private boolean loading;

  // The currently-loading file name.

  private String loadingFile;

  // The registered item event listener.

  private ItemListener listener;

  // The saver result receiver.

  private AudioCacheSaverReceiver saveReceiver;

  // The load result receiver.

  private AudioCacheLoaderReceiver loadReceiver;

  // The download result receiver.

  private FileDownloaderReceiver downloadReceiver;

  // CacheLoader Members

  // Returns the specified cache item.

  @Override
  public final CacheItem getItem(String fromUri) {

    // cache is null after onDestroy. From then on these members return empty or NONE values and
    // the setters do nothing.
    return ((cache != null) ? cache.getItem(fromUri) : CacheItem.empty()); }

  // Returns the cache directory.

  @Override
  public final String getCacheDirectory() {

    return ((cache != null) ? cache.getCacheDirectory() : ""); }

  // Sets the event listener.

  @Override
  final public void setListener(ItemListener listener) {

    this.listener = listener; }

  // Sets the specified item's progress percentage. A value of zero indicates
  // the start of the download.

  @Override
  public final void setProgress(final String fromUri, final int percent) {

    if( cache != null )
      cache.setProgress(fromUri, percent); }

  // Sets the specified item's downloading percent progress and status.

  @Override
  public final void setProgressStatus(final String fromUri, int percent, CacheItem.CacheState status) {

    if( cache != null )
      cache.setProgressStatus(fromUri, percent, status); }

  // Sets the specified item's status.

  @Override
  public final void setStatus(String fromUri, CacheItem.CacheState status) {

    if( cache != null )
      cache.setStatus(fromUri, status); }

  // Sets the specified item's file name path.

  @Override
  public final void setFilePath(String fromUri, String path) {

    if( cache != null )
      cache.setFilePath(fromUri, path); }

  // Sets a value indicating whether the specified item has been downloaded.

  @Override
  public final void setDownloaded(String fromUri, boolean value) {

    if( cache != null )
      cache.setDownloaded(fromUri, value); }

  // Cache Members

  // Returns a value indicating whether the specified item is in the cache.

  @Override
  final public boolean hasItem(String uri) {

    return ((cache != null) && (cache.hasItem(uri))); }

  // Returns a value indicating whether the specified item is downloaded locally.

  @Override
  public final boolean isCached(String fromUri) {

    return ((cache != null) && cache.isCached(fromUri)); }

  // Returns the specified item's status.

  @Override
  public final CacheItem.CacheState getStatus(String fromUri) {

   return ((cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE); }

  // Returns a filename path for the given URI. This may or may not point to an existing file.

  @Override
  public final String getFilePath(String fromUri) {

    return ((cache != null) ? cache.getFilePath(fromUri) : ""); }

  // Returns a temporary path for the given URI. This may or may not point to an existing file.

  @Override
  final public String getTempPath(String fromUri) {

    return ((cache != null) ? cache.getTempPath(fromUri) : ""); }

  // Returns a path for the given URI. This may or may not point to an existing file.

  @Override
  final public String createPath(String fromUri) {

    return ((cache != null) ? cache.createPath(fromUri) : ""); }

  // Private Members

  // Saves the cache to a file.

  private void saveCache(String file) {

    // Null or empty names are ignored. The map is passed to AudioCacheSaver inside the intent, and
    // the result comes back through AudioCacheSaverReceiver.
    if(    (file != null)
        && (file.length() > 0)
        && (cache != null) ) {
      // If current cache is already saving this file, do nothing.
      if(!file.equals(this.savingFile)) {
        // Use an Intent to start this as a task running in the background.
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The cast requires cache to be an AudioCacheMap. Both places that assign cache store one.
        saveIntent.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saveIntent.putExtra(FILENAME_EXTRA, file);
        // Send the Intent.
        this.saving = true;
        // Results are matched against savingFile. Starting a save of a different file while one
        // runs replaces this name, so the receiver ignores the first save's result.
        this.savingFile = file;
        startService(saveIntent); } } }

  // Loads the cache from a file.

  final void loadCache(String file) {

    // Like saveCache, this is asynchronous. The map is replaced only when AudioCacheLoaderReceiver
    // gets a matching LOADED result.
    if(    (file != null)
        && (file.length() > 0)
        && (cache != null) ) {
      // If current cache is already loading this file, do nothing.
      if(!file.equals(this.loadingFile)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(FILENAME_EXTRA, file);
        // Send the Intent.
        this.loading = true;
        // While this load runs, a second request for the same name is ignored. A different name
        // replaces loadingFile, and only that file's result is accepted.
        this.loadingFile = file;
        startService(loadIntent);
        // If loading the pending file, clear the pending file.
        if(file.equals(this.pendingFile))
          this.pendingFile = ""; } } }

  // Sets the current cache file to the provided filename. If another cache
  // file is loaded, it is saved first, and the new file is loaded once the
  // save has finished.

  final public void setCurrentCacheFile(String file) {

    // file must not be null, since length() is called on it. An empty name does nothing.
    // loadedFile changes only when a LOADED result arrives, not here.
    if( file.length() > 0 ) {
      // If there's no current cache, just load the file. If there is an existing
      // cache file, it's only saved and reloaded if it's not already loaded.
      if(    (loadedFile == null)
          || (loadedFile.length() == 0) )
        loadCache(file);
      else if(!file.equals(this.loadedFile)) {
        // Save items under the old file before loading the new one.
        this.pendingFile = file;
        // Loading waits for the save to finish. For example, with A loaded, asking for B stores B
        // as pendingFile and saves A, and B is loaded when A's SAVED, CANCELLED or ERROR result
        // arrives. If A is already being saved, saveCache ignores the call, and B still loads when
        // that earlier save reports back.
        saveCache(this.loadedFile); }
      else
        this.pendingFile = ""; } }

  // Cancels the specified item download.

  final public void cancelDownload(String fromUri) {

    if(    (cache != null)
        && (fromUri != null)
        && (fromUri.length() > 0) ) {
      CacheItem.CacheState state = cache.getStatus(fromUri);
      // Only an item in the DOWNLOADING state gets a cancel request. A QUEUED item, or one in any
      // other state, gets none.
      if(    (state != CacheItem.CacheState.QUEUED)
          && (state == CacheItem.CacheState.DOWNLOADING) ) {
        // Send a cancellation request to the downloader.
        Intent cancel = new Intent("com.cymelia.gsdcysdvcytccft.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        cancel.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", fromUri);
        startService(cancel); } } }

  // Downloads the specified item. Returns a value indicating whether the request could be queued.

  final public boolean download(String fromUri, boolean refresh, boolean autoPlay) {

    // Sanity check parameters.
    if(    (cache == null)
        || (fromUri == null)
        || (fromUri.length() == 0) )
      return false;
    // If the file is already downloaded, broadcast that it's already in the cache.
    if(    !refresh
        && cache.isCached(fromUri)) {
      String file = cache.getFilePath(fromUri);
      // An item marked cached whose file is gone from disk falls through and is downloaded again.
      // refresh skips this check entirely.
      if(new File(file).exists()) {
        cache.setStatus(fromUri, CacheItem.CacheState.READY);
        // Broadcast an already-cached notification.
        Intent downloaded = new Intent();
        downloaded.setAction(BROADCAST_ALREADY_IN_CACHE_ACTION);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.cymelia.gsdcysdvcytccft.extra.TO_PATH", file);
        downloaded.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", autoPlay);
        sendBroadcast(downloaded);
        // This branch returns true even without a network, because nothing has to be fetched.
        return true; } }
    // Set the status to queued and queue the download.
    if( NetworkState.isAvailable() ) {
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // Ensure the directory exists before queuing the download.
        final File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        // Store the item's local file path.
        String path = cache.createPath(fromUri);
        cache.setFilePath(fromUri, path);
        // Send an Intent asking to cache the data.
        final Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", fromUri);
        // This sends the path just stored by setFilePath, so the downloader and the cache refer to
        // the same file.
        download.putExtra("com.cymelia.gsdcysdvcytccft.extra.TO_PATH", cache.getFilePath(fromUri));
        download.putExtra("com.cymelia.gsdcysdvcytccft.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", autoPlay);
        download.putExtra("com.cymelia.gsdcysdvcytccft.extra.OVERWRITE", false);
        // Add unacceptable mime types.
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        download.putStringArrayListExtra("com.cymelia.gsdcysdvcytccft.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // Send the Intent.
        this.startService(download);
        // Without a network the method returns false and leaves the item's status unchanged.
        return true; }
    else
      return false; }

  // Broadcasts an error.

  final void broadcastError() {

      // The FILE extra is an empty string, not missing, so receivers get "" rather than null for
      // errors that have no item.
      final Intent result = new Intent();
      result.setAction(BROADCAST_ERROR_ACTION);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.cymelia.gsdcysdvcytccft.extra.FILE", "");
      sendBroadcast(result); }

  // Broadcasts the status of the specified item.

  final void broadcastStatus(String fromUri, CacheItem.CacheState status) {

    // The status travels as its enum name. Renaming a CacheState constant changes what receivers
    // get.
    Intent result = new Intent();
    result.setAction(BROADCAST_STATUS_CHANGED_ACTION);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is sent by its enum name.
    result.putExtra("com.cymelia.gsdcysdvcytccft.extra.STATUS", status.name());
    result.putExtra("com.cymelia.gsdcysdvcytccft.extra.FILE", fromUri);
    sendBroadcast(result); }

  // Broadcasts that saving or loading the specified cache file was cancelled.

  final void broadcastCancelled(String file) {

    Intent result = new Intent();
    result.setAction(BROADCAST_CANCELLED_ACTION);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(FILENAME_EXTRA, file);
    sendBroadcast(result); }

  // Deletes the specified item. Returns a value indicating whether the request could be queued.

  final public boolean deleteItem(final String fromUri) {

    // Sanity check parameters.
    if(    (cache == null)
        || (fromUri == null)
        || (fromUri.length() == 0)
        || !NetworkState.isAvailable()
        || !cache.isCached(fromUri) )
      return false;
    // Get the item's local file.
    final String file = cache.getFilePath(fromUri);
    if(    (file != null)
        && (file.length() > 0) ) {
      // Deletion runs in a background task. The item's flags and the DELETED or error broadcast
      // are set in the callback, after this method has returned.
      if(new File(file).exists()) {
        // Delete the file.
        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {

          @Override
          public final void onResult(boolean success) {
            // Update the item and notify listeners.
            if(success) {
              // After a delete the item is left READY with its downloaded flag cleared, so a later
              // download fetches it again.
              cache.setDownloaded(fromUri, false);
              cache.setStatus(fromUri, CacheItem.CacheState.READY);
              broadcastDeleted(fromUri, file); }
            else {
              final String message = getString(R.string.unable_to_delete_file, file);
              broadcastError(fromUri, message); } } };
        // The task deletes the file.
        new FileDeleteTask(callback).execute(file); }
      else {
        // No file to delete; just clear the downloaded flag.
        cache.setDownloaded(fromUri, false);
        // A missing file is treated the same as a successful delete, but no DELETED broadcast is
        // sent.
        cache.setStatus(fromUri, CacheItem.CacheState.READY); } }
    // This returns true whenever the checks above pass, even if the stored path is empty and
    // nothing changes. A false return means bad input, no network, or an item that is not cached.
    return true; }

  // Broadcasts the URI of the deleted item.

  final void broadcastDeleted(final String fromUri, final String path) {

    // Send a broadcast containing the deleted URI and local path.
    Intent deleted = new Intent();
    deleted.setAction(BROADCAST_DELETED_ACTION);
    deleted.addCategory(Intent.CATEGORY_DEFAULT);
    deleted.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", fromUri);
    deleted.putExtra("com.cymelia.gsdcysdvcytccft.extra.TO_PATH", path);
    sendBroadcast(deleted); }

  // Broadcasts an error for the specified item.

  final void broadcastError(final String fromUri, final String message) {

      final Intent result = new Intent();
      result.setAction(BROADCAST_ERROR_ACTION);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE", message);
      result.putExtra("com.cymelia.gsdcysdvcytccft.extra.FILE", fromUri);
      sendBroadcast(result); }

  // Service Methods

  // Returns true so that onRebind is called when clients bind again.

  @Override
  public boolean onUnbind(Intent intent) {

    return true; }

  // Returns a binder for clients.

  @Override
  public IBinder onBind(Intent intent) {

    // Each bind returns a new binder that wraps this service.
    return new ServiceBinder<AudioCacheService>(this); }

  // Releases service resources.

  @Override
  public void onDestroy() {

    // Unregister result receivers if not null.
    if( downloadReceiver != null ) {
      unregisterReceiver(downloadReceiver);
      downloadReceiver = null; }
    if( saveReceiver != null ) {
      unregisterReceiver(saveReceiver);
      saveReceiver = null;
      saving = false;
      // Receivers are unregistered and savingFile is reset before the final save below. The reset
      // means saveCache does not skip loadedFile when a save of the same name was still in flight.
      // With the receiver gone, that save's result is never handled here.
      savingFile = ""; }
    if( loadReceiver != null ) {
      unregisterReceiver(loadReceiver);
      loadReceiver = null;
      loading = false;
      // saveCache must run while cache is still set, because it does nothing when cache is null.
      // The cache is released only after the save has been requested.
      loadingFile = ""; }
    // Save the cache if there is one to save.
    saveCache(loadedFile);
    // Remove the item listener.
    if( cache != null )
      cache.setListener((ItemListener)null);
    // Release the cache.
    cache = null; }

  // Receives requests to start, save, or load a cache.

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY means the system does not restart the service after killing it unless start
    // intents are pending. Unknown actions are ignored.
    String action = intent.getAction();
    // Start.

    if(action.equals(ACTION_START_INTENT)) {
      // Do nothing.
    }
    // Save Cache.

    else if(action.equals(ACTION_SAVE_CACHE_INTENT)) {
      // Get the intent extras.
      String file = intent.getStringExtra(FILENAME_EXTRA);
      // If no file name in extras, use the default name.
      if(    (file == null)
          || (file.length() == 0) )
        file = "com.cymelia.gsdcysdvcytccft_cache.dat";
      // Save the cache to the file.
      saveCache(file); }
    // Load Cache.

    else if(action.equals(ACTION_LOAD_CACHE_INTENT)) {
      // Get the intent extras.
      String file = intent.getStringExtra(FILENAME_EXTRA);
      // If no file name in extras, use the default name.
      if(    (file == null)
          || (file.length() == 0) )
        file = "com.cymelia.gsdcysdvcytccft_cache.dat";
      // Load the cache from the file.
      loadCache(file); }
    // Set Item Details.

    else if(action.equals(ACTION_SET_ITEM_INTENT)) {
      // Nothing to do.
    }
    // Download an Item.

    else if(action.equals(ACTION_DOWNLOAD_INTENT)) {
      // Call the download-item method.
      String uri = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI");
      // OVERWRITE arrives as the refresh flag, which makes download skip the already-cached check.
      boolean refresh = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
      download(uri, refresh, autoplay); }
    // Delete an Item.

    else if(action.equals(ACTION_DELETE_FILE_INTENT)) {
      String fromUri = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI");
      // Call the delete-item method.
      deleteItem(fromUri); } return START_NOT_STICKY; }

  // Lifecycle Methods

  // Initializes the service. Called by Android the first time the service
  // is started.

  @Override
  public void onCreate() {
    // If cache hasn't been set, do so now.
    if(    (cache == null)
        || (cache == AudioCacheMap.EMPTY) )
      cache = new AudioCacheMap();
    // Set the item listener.
    cache.setListener(new ItemListener() {

      @Override
      public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
        // Broadcast the status change.
        broadcastStatus(fromUri, status);
        // Notify the owner.
        if(listener != null)
          listener.onStatusChanged(fromUri, status); } });
    // Configure the download event receiver.
    if(downloadReceiver == null) {
      // These actions must match the broadcasts sent by FileDownloader, or its results are never
      // received.
      IntentFilter downloadFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.FileDownloader.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.cymelia.gsdcysdvcytccft.FileDownloader.broadcast.DOWNLOADING");
      downloadFilter.addAction("com.cymelia.gsdcysdvcytccft.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.cymelia.gsdcysdvcytccft.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if(downloadReceiver != null)
        registerAppReceiver(downloadReceiver, downloadFilter); }
    // Configure the saver result receiver.
    if(saveReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.cymelia.gsdcysdvcytccft.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.cymelia.gsdcysdvcytccft.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saveReceiver = new AudioCacheSaverReceiver();
      if(saveReceiver != null) {
        registerAppReceiver(saveReceiver, saverFilter);
        // The flags are reset only when a receiver is created here, so a request begun before
        // onCreate is not left marked as in progress with no receiver to clear it.
        this.saving = false;
        this.savingFile = ""; } }
    // Configure the load result receiver.
    if(loadReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.cymelia.gsdcysdvcytccft.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.cymelia.gsdcysdvcytccft.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.cymelia.gsdcysdvcytccft.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loadReceiver = new AudioCacheLoaderReceiver();
      if(loadReceiver != null) {
        registerAppReceiver(loadReceiver, loaderFilter);
        this.loading = false;
        this.loadingFile = ""; } } }

  // Registers a receiver for broadcasts sent from within this application.

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {

    // From Android 13 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts from
    // other apps out of these receivers.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, filter); }

  // Receives download results from the FileDownloader service.

  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent result) {

      // The DOWNLOADING test stands apart from the chain that follows. An intent carries only one
      // action, so at most one branch runs.
      String action = result.getAction();
      // Item downloading event.

      if("com.cymelia.gsdcysdvcytccft.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // Results for URIs that are not in the current cache are dropped. This includes downloads
        // started under a cache file that has since been replaced.
        String fromUri = result.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI");
        if(    (fromUri != null)
            && (fromUri.length() > 0)
            && (cache.hasItem(fromUri)) ) {
          String file = result.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.TO_PATH");
          // Update the cache item.
          cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          // Send the broadcast notification that the item is downloading.
          Intent downloading = new Intent();
          downloading.setAction(BROADCAST_DOWNLOADING_ACTION);
          downloading.addCategory(Intent.CATEGORY_DEFAULT);
          downloading.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", fromUri);
          downloading.putExtra("com.cymelia.gsdcysdvcytccft.extra.TO_PATH", file);
          sendBroadcast(downloading); } }
      // Item downloaded event.

      if("com.cymelia.gsdcysdvcytccft.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = result.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI");
        if(    (fromUri != null)
            && (fromUri.length() > 0)
            && (cache.hasItem(fromUri)) ) {
          String toPath = result.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.TO_PATH");
          // Update the cache item.
          cache.setDownloaded(fromUri, true);
          // The downloaded flag is set before the status, so a listener notified of DOWNLOADED
          // already sees the item as cached.
          cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
          // Get the auto-play option.
          boolean autoPlay = result.getBooleanExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", false);
          // Send the broadcast notification that the item has been downloaded.
          Intent downloaded = new Intent();
          downloaded.setAction(BROADCAST_DOWNLOADED_ACTION);
          downloaded.addCategory(Intent.CATEGORY_DEFAULT);
          downloaded.putExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI", fromUri);
          downloaded.putExtra("com.cymelia.gsdcysdvcytccft.extra.TO_PATH", toPath);
          downloaded.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUTOPLAY", autoPlay);
          sendBroadcast(downloaded); } } // Item cancelled event.
      else if("com.cymelia.gsdcysdvcytccft.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = result.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI");
        if(    (fromUri != null)
            && (fromUri.length() > 0)
            && (cache.hasItem(fromUri)) ) {
          // A cancel only updates the status. The status listener set in onCreate broadcasts the
          // change.
          cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED); } } // Downloading error event.
      else if("com.cymelia.gsdcysdvcytccft.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = result.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.FROM_URI");
        if(    (fromUri != null)
            && (fromUri.length() > 0)
            && (cache.hasItem(fromUri)) ) {
          // When a message is present, it is sent in place of the generic error broadcast.
          cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
          // Send an error intent.
          String message = result.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE");
          if(     (message != null)
              && (message.length() > 0) ) {
            Intent error = new Intent();
            error.setAction(BROADCAST_ERROR_ACTION);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.cymelia.gsdcysdvcytccft.extra.ERROR_MESSAGE", message);
            error.putExtra("com.cymelia.gsdcysdvcytccft.extra.FILE", fromUri);
            sendBroadcast(error); }
          else
            broadcastError(); } } } }

  // Receives file saver results from the AudioCacheSaver service.

  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent result) {
      String action = result.getAction();
      // Cache file saved.

      if("com.cymelia.gsdcysdvcytccft.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String file = result.getStringExtra(FILENAME_EXTRA);
        if(    (file != null)
            && (file.equals(savingFile)) ) {
          // Send a broadcast notification that the file has been saved.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_SAVED_ACTION);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(FILENAME_EXTRA, file);
          sendBroadcast(broadcast);
          // The flags are cleared after the SAVED broadcast is sent, so a listener reacting to it
          // still sees the save as in progress.
          saving = false;
          savingFile = "";
          // Load the pending file, if any.
          if(    (pendingFile != null)
              && (pendingFile.length() > 0) ) {
            // Each result for the file being saved (saved, cancelled or error) starts the pending
            // load. A failed save therefore does not block switching caches.
            loadCache(pendingFile);
            pendingFile = ""; } } }
      // Data Saving cancelled event.

      else if("com.cymelia.gsdcysdvcytccft.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = result.getStringExtra(FILENAME_EXTRA);
        if(    (file != null)
            && (file.equals(savingFile)) ) {
          broadcastCancelled(file);
          saving = false;
          savingFile = "";
          // Load the pending file, if any.
          if(    (pendingFile != null)
              && (pendingFile.length() > 0) ) {
            loadCache(pendingFile);
            pendingFile = ""; } } }
      // Data Saving error event.

      else if("com.cymelia.gsdcysdvcytccft.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = result.getStringExtra(FILENAME_EXTRA);
        if(    (file != null)
            && (file.equals(savingFile)) ) {
          broadcastError();
          saving = false;
          savingFile = "";
          // Load the pending file, if any.
          if(    (pendingFile != null)
              && (pendingFile.length() > 0) ) {
            loadCache(pendingFile);
            pendingFile = ""; } } } } }

  // Receives file loader results from the AudioCacheLoader service.

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent result) {
      String action = result.getAction();
      // Cache file loaded.

      if("com.cymelia.gsdcysdvcytccft.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        // The loaded map replaces the one that onCreate gave a listener. The listener is set again
        // below, or status changes would no longer be broadcast or passed to the owner.
        String file = result.getStringExtra(FILENAME_EXTRA);
        if(    (file != null)
            && (file.equals(loadingFile)) ) {
          // Only the result for the file most recently asked for is accepted. A result that
          // arrives late for an older request is ignored, so it cannot replace the current map.
          loadedFile = file;
          // Get the loaded cache map.
          cache = (AudioCacheMap)result.getParcelableExtra("com.cymelia.gsdcysdvcytccft.extra.AUDIO_CACHE");
          // Clear the pending file if it was the one loaded.
          if(file.equals(pendingFile))
            pendingFile = "";
          // Register for events.
          cache.setListener(new ItemListener() {

            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
              // Broadcast the status change.
              broadcastStatus(fromUri, status);
              // Notify the owner.
              if(listener != null)
                listener.onStatusChanged(fromUri, status); } });
          // Send a broadcast notification that the file has been loaded.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_LOADED_ACTION);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(FILENAME_EXTRA, file);
          sendBroadcast(broadcast);
          loading = false;
          loadingFile = ""; } }
      // Data Loading cancelled event.

      else if("com.cymelia.gsdcysdvcytccft.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String file = result.getStringExtra(FILENAME_EXTRA);
        if(    (file != null)
            && (file.equals(loadingFile)) ) {
          broadcastCancelled(file);
          loading = false;
          loadingFile = ""; } }
      // Data Loading error event.

      else if("com.cymelia.gsdcysdvcytccft.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String file = result.getStringExtra(FILENAME_EXTRA);
        if(    (file != null)
            && (file.equals(loadingFile)) ) {
          broadcastError();
          loading = false;
          loadingFile = ""; } } } }
}
