package com.cymelia.gsdcysdvcytccft;

/**
 * Receives the downloaded track metadata of an audio item.
 */
final class Audio289572MetadataListener implements MetadataTask.DownloadListener {
    final Audio289572 owner;
    final AudioItem item;

    Audio289572MetadataListener(Audio289572 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata t) {
        owner.showTrackInfo(item, t);
    }

    /**
     * Only codes -3 and -1 keep the error text in owner.lastBadHtml. Every other failure code is
     * dropped without a trace.
     */
    @Override
    public final void onError(String err, int code) {
        switch (code) {

            case -3:
            case -1:
                owner.lastBadHtml = err;
                break;

            default:
                break;
        }

    }
}
