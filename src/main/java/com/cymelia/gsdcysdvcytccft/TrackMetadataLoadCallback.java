/*
 * Receives the outcome of one item's metadata download: success passes the item and metadata to
 * the activity's showTrackInfo, and an error stores its message in lastBadHtml for codes -1 and
 * -3.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackMetadataLoadCallback implements MetadataTask.DownloadListener {
    final Audio289702 activity;
    final AudioItem item;

    TrackMetadataLoadCallback(Audio289702 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String error, int response_code) {
        // the message is kept only for these codes
        switch (response_code) {
            case -3:
            case -1:
                activity.lastBadHtml = error;
                break;
            // Any other code leaves lastBadHtml unchanged, so it keeps the message from the last
            // -1 or -3 error.
            default:
                break;
        }
    }
}
