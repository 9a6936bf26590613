/*
 * Bridges a MetadataTask to the owner. Loaded metadata is forwarded with the AudioItem to
 * onIcyMetadataChanged, and some error codes save the url into the owner's lastInfoHtml.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289654MetadataListener implements MetadataTask.DownloadListener {
    final Audio289654               owner;
    final AudioItem                 item;

    Audio289654MetadataListener(Audio289654 owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.onIcyMetadataChanged(item, metadata);
    }

    @Override
    public final void onError(String url,
                          int urlType) {
        // Only codes -3 and -1 store the url. Every other code is dropped, and lastInfoHtml keeps
        // its previous value.
        switch (urlType) {
            case -3:
            case -1: {
                owner.lastInfoHtml = url;
                break;
            }
        }
    }
}
