package com.cymelia.gsdcysdvcytccft;

final class Audio289692$16 implements MetadataTask.DownloadListener {

    final Audio289692 this$0;
    final AudioItem val$audioItem;

    Audio289692$16(Audio289692 audio, AudioItem audioitem) {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        Audio289692.showTrackInfo(this$0, val$audioItem, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store their message. All other status codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this$0.metadataMessage = s;
            default:
                return;
        }
    }
}
