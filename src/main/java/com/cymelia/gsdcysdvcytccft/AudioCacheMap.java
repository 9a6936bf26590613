/*
 * Holds cache progress, state, file path and downloaded flag for each uri string, in one HashMap.
 * Writes go through entry, which creates the item on first use. Reads go through getItem, which
 * falls back to CacheItem.empty() and adds nothing. Of the setters, only setStatus notifies the
 * listener. Cache file names are built from the uri under an audio_cache folder in the app's
 * external files directory.
 */
package com.cymelia.gsdcysdvcytccft;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache: one CacheItem per uri. Setting anything on an unknown uri adds its entry.
 * Status changes go to the listener; the listener does not travel in the parcel.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items = new HashMap<>();

    private ItemListener listener;

    /**
     * Looks the uri up and stores a new CacheItem on a miss, so every setter writes to an item
     * that stays in the map.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A miss returns the empty item without storing it, so reads alone never make hasItem
        // true.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    @Override
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int percent) {
        entry(fromUri).progress = percent;
    }

    @Override
    public void setProgressStatus(String fromUri, int percent, CacheItem.CacheState status) {
        // Progress is stored before setStatus runs, so a listener that reads the item on a status
        // change already sees the new percent.
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        entry(fromUri).state = status;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean value) {
        entry(fromUri).downloaded = value;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // Goes through getItem, so an unknown uri is answered from the empty item and no entry is
        // created.
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getTempPath(String fromUri) {
        // Same directory and name as createPath with .tmp appended.
        return createPath(fromUri) + ".tmp";
    }

    // The same uri always gives the same file; the last path segment keeps the file's extension.
    @Override
    public String createPath(String fromUri) {
        // For a uri ending in /a/song.mp3 the name is the hex of the uri's hashCode followed by
        // _song.mp3. A uri with no path segment gives just the hex string.
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + ((name != null) ? "_" + name : "")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The whole HashMap goes in as one Serializable, so every CacheItem in it must be
        // serializable for this write to succeed.
        out.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The parcel's entries are copied into a fresh map whose listener stays null until
            // setListener is called.
            map.items.putAll((HashMap<String, CacheItem>) in.readSerializable());
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
