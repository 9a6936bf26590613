/*
 * Passes one browser item's metadata result to the Audio289595 activity: a loaded result updates
 * that item's entry, an error with loader state -3 or -1 keeps the returned HTML in lastBadHtml,
 * and other error states are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class MetadataLoadCallback
implements MetadataTask.DownloadListener {
    final Audio289595 audio;
    final AudioItem item;

    MetadataLoadCallback(Audio289595 activity, AudioItem browserItem) {
        this.audio = activity;
        this.item = browserItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.audio.updateBrowserItem(this.item, metadata);
    }

    @Override
    public final void onError(String html, int loaderState) {
        switch (loaderState) {
            case -3:
            case -1: {
                this.audio.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }
}
