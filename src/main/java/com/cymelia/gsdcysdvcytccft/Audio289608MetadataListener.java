/*
 * Download listener tied to one item of an Audio289608 activity; loaded metadata is passed with
 * that item to showTrackInfo, and errors show nothing to the user.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289608MetadataListener implements MetadataTask.DownloadListener {
    final Audio289608 owner;
    final AudioItem item;

    Audio289608MetadataListener(Audio289608 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    /**
     * Only codes -3 and -1 record the error text in lastBadHtml. Every other code is ignored.
     */
    @Override
    public final void onError(java.lang.String error, int HTTPError) {
        switch (HTTPError) {
            // Case order does not matter here, because -3 and -1 still reach the assignment below.
            default:
                return;
            case -3:
            case -1:
                this.owner.lastBadHtml = error;
                return;
        }
    }
}
