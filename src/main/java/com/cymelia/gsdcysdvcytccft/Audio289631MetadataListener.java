/*
 * Listener for one item's metadata download: a load is passed with the captured item to the owning
 * Audio289631's showTrackInfo, and an error may set statusMessage.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289631MetadataListener implements MetadataTask.DownloadListener {
    final Audio289631 audio;
    final AudioItem item;

    Audio289631MetadataListener(Audio289631 audio289631, AudioItem audioItem) {
        this.audio = audio289631;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    /**
     * Only codes -3 and -1 store the message for display. All other status codes are ignored.
     */
    @Override
    public final void onError(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                // No break follows, but the fall-through only reaches the empty default.
                this.audio.statusMessage = str;
            default:
        }
    }
}
