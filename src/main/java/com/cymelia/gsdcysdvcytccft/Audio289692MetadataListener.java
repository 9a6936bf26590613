/*
 * Relays a MetadataTask download for one item to Audio289692: loaded metadata goes to its static
 * showTrackInfo together with the item.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289692MetadataListener implements MetadataTask.DownloadListener {

    final Audio289692 outer;
    final AudioItem audioItem;

    Audio289692MetadataListener(Audio289692 audio, AudioItem audioitem) {
        outer = audio;
        this.audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        Audio289692.showTrackInfo(outer, this.audioItem, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store their message. All other status codes are ignored.
        switch (i) {
            case -3:
            case -1:
                // The case falls through to the default return, so storing the text is its only
                // effect. Code -2, for example, leaves metadataMessage unchanged.
                outer.metadataMessage = s;
            default:
                return;
        }
    }
}
