package com.cymelia.gsdcysdvcytccft;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio289645$17 implements TrackInfoCallback {

    final Audio289645    this$0;
    final AudioItem               val$item;

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year empty, so the dialog still shows the item's
        // title and description.
        if (result != null) {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        // The dialog is shown last so it reads the fields already set for this item.
        this$0.showDialog(2);
    }

    Audio289645$17(Audio289645 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }
}
