/*
 * Listener that passes loaded metadata, with the item it was created for, to the activity's
 * showTrackInfo, and stores the returned page on the activity for some errors.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackListener implements MetadataTask.DownloadListener {
    final Audio289583 activity;
    final AudioItem item;

    TrackListener(Audio289583 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    // Keeps the returned page for error codes -3 and -1.
    @Override
    public final void onError(String badHtml, int errorCode) {
        // Any other code leaves lastBadHtml unchanged and has no other effect.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }
}
