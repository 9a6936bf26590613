/*
 * Carries the result of a metadata download for one item back to the owner. A loaded result is
 * passed with that item to showTrackInfo. Error codes -3 and -1 keep the error text in
 * lastBadHtml, and every other code changes nothing.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289699MetadataListener implements MetadataTask.DownloadListener {

    final Audio289699 outer;
    final AudioItem item;

    Audio289699MetadataListener(Audio289699 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }
    @Override
    public final void onError(String message, int statusCode) {
        // Only status codes -3 and -1 keep the message in lastBadHtml; every other error is
        // dropped.
        switch (statusCode) {
            case -3:
            case -1:
                outer.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
