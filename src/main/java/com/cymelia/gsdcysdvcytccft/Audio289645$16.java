package com.cymelia.gsdcysdvcytccft;

/**
 * Download callback tied to one AudioItem. Loaded metadata is passed on to access$3100 together
 * with that item.
 */
final class Audio289645$16 implements MetadataTask.DownloadListener {

    final Audio289645    this$0;
    final AudioItem               val$item;

    @Override
    public final void onMetadataLoaded(TrackMetadata nameItem) {
        this$0.showTrackInfo(val$item, nameItem);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. Other errors are ignored
        // here.
        switch (responseCode) {
            case -1:
            case -3:
                this$0.lastBadHtml = html;
                break;

            default:
                break;
        }
    }

    Audio289645$16(Audio289645 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }
}
