package com.cymelia.gsdcysdvcytccft;

/**
 * Sends a finished download of one item to applyTrackInfo on the owning Audio289588.
 */
final class TrackDownloadListener implements MetadataTask.DownloadListener {
    final Audio289588 outer;
    final AudioItem item;

    TrackDownloadListener(final Audio289588 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        outer.applyTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String errorMessage, final int callbackStatus) {
        // only these two status codes keep the returned text
        switch (callbackStatus) {
            case -3:
            case -1:
                // Each such status replaces the earlier text. Other codes leave lastBadHtml as it
                // was.
                outer.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
