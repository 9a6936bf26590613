/*
 * Metadata-download listener for one Audio289625 item: loaded metadata is passed with the item to
 * showTrackInfo, and errors only update lastError.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289625MetadataListener
implements MetadataTask.DownloadListener {
    final Audio289625 audio;
    final AudioItem item;

    Audio289625MetadataListener(Audio289625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -3 and -1 save the message in lastError; any other code changes nothing.
        switch (code) {
            case -3: 
            case -1: {
                this.audio.lastError = message;
            }
            default: 
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
}
