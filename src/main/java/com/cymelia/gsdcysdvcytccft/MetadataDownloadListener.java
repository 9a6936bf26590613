/*
 * Passes one track's metadata download results to its owner: loaded metadata goes to
 * updateTrackMetadata together with the track given at construction, and error strings are kept
 * only for some statuses.
 */
package com.cymelia.gsdcysdvcytccft;

final class MetadataDownloadListener implements MetadataTask.DownloadListener {

    final Audio289652 owner;
    final AudioItem track;

    MetadataDownloadListener(Audio289652 listener, AudioItem track) {
        this.owner = listener;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.updateTrackMetadata(this.track, metadata);
    }

    @Override
    public final void onError(String badMetadata, int status) {
        // Only statuses -3 and -1 overwrite the owner's lastBadHtml; any other status leaves the
        // string stored before in place.
        switch (status) {
            case -3:
            case -1:
                // Note the string.
                this.owner.lastBadHtml = badMetadata;
                break;

            default:
                break;
        }
    }

}
