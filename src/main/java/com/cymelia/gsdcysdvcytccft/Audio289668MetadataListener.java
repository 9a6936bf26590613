/*
 * Download listener that passes loaded metadata and its item to the activity's showTrackInfo. On
 * error code -1 or -3, it stores the returned html in lastBadHtml.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289668MetadataListener implements MetadataTask.DownloadListener {
    final Audio289668 activity;
    final AudioItem item;

    Audio289668MetadataListener(Audio289668 audio289668, AudioItem audioItem) {
        this.activity = audio289668;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errCode) {
        switch (errCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            // Any other error code is ignored and leaves lastBadHtml unchanged.
            default:
                break;
        }
    }
}
