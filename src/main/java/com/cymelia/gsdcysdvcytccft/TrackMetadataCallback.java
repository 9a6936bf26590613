/*
 * MetadataTask listener that passes loaded metadata, with its AudioItem, to the activity's
 * showTrackInfo. On error it stores the message in lastBadHtml only for result codes -3 and -1,
 * and ignores every other code without showing anything.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackMetadataCallback implements MetadataTask.DownloadListener {
    final Audio289590 activity;
    final AudioItem item;

    TrackMetadataCallback(final Audio289590 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String errorMessage, final int resultCode) {
        switch (resultCode) {
            case -3:
            case -1:
                activity.lastBadHtml = errorMessage;
                break;
        }
    }
}
