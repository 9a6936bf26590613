package com.cymelia.gsdcysdvcytccft;

final class Audio289692$18 implements Runnable {

    final Audio289692 this$0;
    final AudioItem val$audioItem;

    Audio289692$18(Audio289692 audio, AudioItem audioitem) {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        // Same as the track-info callback, but the metadata fields are always blank. Here the
        // dialog is prepared before the fields are filled.
        this$0.removeDialog(3);
        Audio289692.clearTrackInfoFields(this$0);
        Audio289692.prepareTrackInfoDialog(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        Audio289692.updateTrackInfoViews(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
