package com.cymelia.gsdcysdvcytccft;

/**
 * Download callback tied to one AudioItem. Loaded metadata is passed on to the screen together
 * with that item.
 */
final class Audio289645MetadataListener implements MetadataTask.DownloadListener {

    final Audio289645    outer;
    final AudioItem               item;

    @Override
    public final void onMetadataLoaded(TrackMetadata nameItem) {
        outer.showTrackInfo(this.item, nameItem);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. Other errors are ignored
        // here.
        switch (responseCode) {
            case -1:
            case -3:
                outer.lastBadHtml = html;
                break;

            default:
                break;
        }
    }

    Audio289645MetadataListener(Audio289645 outer, AudioItem audioitem) {
        this.outer = outer;
        this.item = audioitem;
    }
}
