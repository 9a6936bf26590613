/*
 * Passes the outcome of a metadata download for one AudioItem back to an Audio289617. Loaded
 * metadata goes to showTrackInfo, and error text is stored for codes -1 and -3.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289617MetadataListener implements MetadataTask.DownloadListener {
    final Audio289617 outer;
    final AudioItem a;
    
    Audio289617MetadataListener(final Audio289617 audio, final AudioItem item) {
        outer = audio;
        this.a = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        outer.showTrackInfo(this.a, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        switch (n) {
            case -1: 
            // Case -1 falls through into this block, and the block falls through into the empty
            // default. Both codes therefore store s and do nothing else.
            case -3: {
                outer.lastStatusHtml = s;
            }
            default: {}
        }
    }
}
