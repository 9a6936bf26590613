package com.cymelia.gsdcysdvcytccft;

/**
 * Receives the tags of an asset or file track, or null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
