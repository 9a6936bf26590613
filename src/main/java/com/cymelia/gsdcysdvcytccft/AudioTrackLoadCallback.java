/*
 * Routes metadata download results to the owning Audio289621: loaded metadata goes to
 * showTrackInfo together with the stored item, error statuses -1 and -3 keep the message in
 * lastBadHtml, and other errors are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Callback for downloading Track metadata.
 */
final class AudioTrackLoadCallback implements MetadataTask.DownloadListener {
    final Audio289621 owner;
    final AudioItem item;

    AudioTrackLoadCallback(Audio289621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int errorStatus) {
        switch (errorStatus) {
        case -1: // Fall through
        case -3:
            owner.lastBadHtml = message;
        default:
            break;
        }
    }
}
