/*
 * Routes a metadata download for one item back to Audio289623: success goes to showTrackInfo,
 * while an error only records the url.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289623MetadataListener implements MetadataTask.DownloadListener {

    final Audio289623 outer;
    final AudioItem audioItem;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        outer.showTrackInfo(this.audioItem, trackmetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        int status = errorCode;
        // Only codes -3 and -1 store the url in lastBadHtml; other codes are ignored.
        switch(status) {
        case -3:
        case -1:
            outer.lastBadHtml = url;
            break;
        }
    }

    Audio289623MetadataListener(Audio289623 audio289623, AudioItem audioitem) {
        outer = audio289623;
        this.audioItem = audioitem;
    }
}
