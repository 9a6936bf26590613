package com.cymelia.gsdcysdvcytccft;

/**
 * Told when a cache item's status changes.
 */
public interface ItemListener {

    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
