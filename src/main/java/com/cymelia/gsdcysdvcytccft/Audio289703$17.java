package com.cymelia.gsdcysdvcytccft;

final class Audio289703$17
implements TrackInfoCallback {
    final AudioItem item;
    final Audio289703 this$0;

    Audio289703$17(Audio289703 audio289703, AudioItem audioItem) {
        this.this$0 = audio289703;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old fields are cleared before the new values are set, so
        // nothing from a previous track remains.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, showing only the item's title and description.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank for an item's track info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.populateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoViews();
        // The fields are filled in before showDialog, so the dialog opens with the new values.
        this.this$0.showDialog(2);
    }
}
