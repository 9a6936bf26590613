/*
 * Passes the result of one audio item's metadata download back to the activity: loaded metadata
 * goes to showTrackInfo along with the item, and the message from certain error codes is stored on
 * the activity.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioItemCallback
implements MetadataTask.DownloadListener {
    private final Audio289629 activity;
    private final AudioItem item;

    @Override
    public final void onError(String string2, int n) {
        // only the messages for codes -3 and -1 are kept
        switch (n) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        // Any other code leaves lastBadHtml unchanged.
        this.activity.lastBadHtml = string2;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    AudioItemCallback(Audio289629 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
