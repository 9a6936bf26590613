/*
 * Hands the outcome of a metadata download for one AudioItem to the owning Audio289632: loaded
 * metadata goes to OnTrackData along with the item, and some errors only store their message.
 */
package com.cymelia.gsdcysdvcytccft;

final class LoadCallbackListener implements MetadataTask.DownloadListener {
    LoadCallbackListener(final Audio289632 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata track) {
        audio.OnTrackData(item, track);
    }

    @Override
    public final void onError(final String error_message, final int errcode) {

        // Only codes -3 and -1 store the message; any other code leaves lastErrorMessage
        // unchanged.
        switch (errcode) {
            case -3:
            case -1:
                audio.lastErrorMessage = error_message;
                break;
            default:
                break;
        }
    }

    private final Audio289632 audio;
    private final AudioItem item;
}
