package com.cymelia.gsdcysdvcytccft;

final class Audio289692BasicInfoRunnable implements Runnable {

    final Audio289692 outer;
    final AudioItem audioItem;

    Audio289692BasicInfoRunnable(Audio289692 audio, AudioItem audioitem) {
        outer = audio;
        this.audioItem = audioitem;
    }

    @Override
    public final void run() {
        // Same as the track-info callback, but the metadata fields are always blank. Here the
        // dialog is prepared before the fields are filled.
        outer.removeDialog(3);
        Audio289692.clearTrackInfoFields(outer);
        Audio289692.prepareTrackInfoDialog(outer);
        outer.infoTitle = this.audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = this.audioItem.description;
        Audio289692.updateTrackInfoViews(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
