/*
 * Relays a metadata download for one AudioItem to the owning Audio289677. Loaded metadata goes to
 * showTrackInfo together with the item. A failure records its content in lastBadHtml only when the
 * code is -1 or -3.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289677MetadataListener implements MetadataTask.DownloadListener {


    final Audio289677 outer;

    final AudioItem item;


    Audio289677MetadataListener(final Audio289677 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }


    @Override
    public final void onError(final String badContent, final int errorCode) {

        switch (errorCode) {

            // Keep the returned content for these error codes
            case -1:
            case -3: {
                outer.lastBadHtml = badContent;
            }

            break;
        }
    }
}
