package com.cymelia.gsdcysdvcytccft;

final class Audio289644$16 implements MetadataTask.DownloadListener {
    final Audio289644 this$0;
    final AudioItem item;

    Audio289644$16(Audio289644 activity, AudioItem item){
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        // Passes along the item captured at construction together with the loaded metadata.
        this$0.showTrackInfo(item, trackmetadata);
    }
}
