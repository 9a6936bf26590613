package com.cymelia.gsdcysdvcytccft;

final class Audio289617$16 implements MetadataTask.DownloadListener {
    final Audio289617 this$0;
    final AudioItem val$a;
    
    Audio289617$16(final Audio289617 audio, final AudioItem item) {
        this$0 = audio;
        val$a = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        // Forwards the metadata together with the item captured at construction.
        this$0.showTrackInfo(val$a, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -1 and -3 store the message in lastStatusHtml. All other codes are ignored.
        switch (n) {
            case -1: 
            case -3: {
                this$0.lastStatusHtml = s;
            }
            default: {}
        }
    }
}
