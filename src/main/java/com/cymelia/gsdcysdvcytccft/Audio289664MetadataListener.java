package com.cymelia.gsdcysdvcytccft;

/* Callback for loading the metadata of an audio item; keeps the text of a failed load. */
final class Audio289664MetadataListener implements MetadataTask.DownloadListener {

    Audio289664MetadataListener(Audio289664 audio289664, AudioItem audioItem) {
        this.outer = audio289664;
        item = audioItem;
    }
    final Audio289664 outer;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    /**
     * Codes -1 and -3 keep the text in lastBadHtml. -2 and any other code leave it as it was.
     */
    @Override
    public final void onError(String s, int i) {
        switch(i) {
            case -1:    
            case -3:   
                outer.lastBadHtml = s;
                break;

            case -2:
            default:
                break;
        }
    }
}
