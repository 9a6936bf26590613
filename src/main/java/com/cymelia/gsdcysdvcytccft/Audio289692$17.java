package com.cymelia.gsdcysdvcytccft;

final class Audio289692$17 implements TrackInfoCallback {

    final Audio289692 this$0;
    final AudioItem val$audioItem;

    Audio289692$17(Audio289692 audio, AudioItem audioitem) {
        this$0 = audio;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this$0.removeDialog(3);
        Audio289692.clearTrackInfoFields(this$0);
        this$0.infoTitle = val$audioItem.title;
        // With no track info, the artist, album and year fields are blanked, so values from an
        // earlier track never show.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        Audio289692.updateTrackInfoViews(this$0);
        // The ready flag is set before the dialog is prepared and shown.
        this$0.trackInfoReady = true;
        Audio289692.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
