package com.cymelia.gsdcysdvcytccft;

/**
 * Download listener for one audio item. Metadata goes back to the owning Audio289623.
 */
final class Audio289623$16 implements MetadataTask.DownloadListener {

    final Audio289623 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(val$audioItem, trackmetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        int status = errorCode;
        switch(status) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
        case -3:
        case -1:
            this$0.lastBadHtml = url;
            break;
        }
    }

    Audio289623$16(Audio289623 audio289623, AudioItem audioitem) {
        this$0 = audio289623;
        val$audioItem = audioitem;
    }
}
