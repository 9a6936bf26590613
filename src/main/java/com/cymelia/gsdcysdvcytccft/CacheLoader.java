/*
 * Declares the audio cache's operations. Each CacheItem is found by the uri it was fetched from,
 * and its status, progress, file path and downloaded flag are read and set per uri. One
 * ItemListener is set through setListener.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * The cache of downloaded audio files, keyed by the uri they were fetched from.
 */
public interface CacheLoader {

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(ItemListener listener);

    void setProgress(String fromUri, int percent);

    void setProgressStatus(String fromUri, int percent, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean value);

    boolean hasItem(String uri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String createPath(String fromUri);
}
