package com.cymelia.gsdcysdvcytccft;

import java.io.Serializable;

/**
 * One entry of the audio cache, keyed by the item's uri in AudioCacheMap.
 */
public class CacheItem implements Serializable {

    // The names travel in broadcasts, so they must not change.
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /** A new item for an uri that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
