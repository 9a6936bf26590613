/*
 * Listener for one Audio289637 item's metadata download: success calls onTrackMetadataLoaded with
 * the item, and failures only record the returned text.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289637MetadataListener implements MetadataTask.DownloadListener {
    final Audio289637 activity;
    final AudioItem item;

    Audio289637MetadataListener(Audio289637 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Response codes -3 and -1 store the text in lastResponse; any other code is ignored.
        switch (responseCode) {
            case -3:
            case -1:
                this.activity.lastResponse = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.onTrackMetadataLoaded(this.item, metadata);
    }
}
