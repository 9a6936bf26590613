/*
 * Callback for one item's metadata download on Audio289703: a result goes with the item to
 * showTrackInfo, and error text is kept for two codes.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289703MetadataListener
implements MetadataTask.DownloadListener {
    final AudioItem item;
    final Audio289703 outer;

    Audio289703MetadataListener(Audio289703 audio289703, AudioItem audioItem) {
        this.outer = audio289703;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // The default case returns at once; -3 and -1 fall out of the switch and store the text in
        // lastErrorHtml.
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.outer.lastErrorHtml = html;
    }
}
