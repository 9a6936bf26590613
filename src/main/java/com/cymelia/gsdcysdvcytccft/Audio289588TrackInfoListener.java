package com.cymelia.gsdcysdvcytccft;

final class Audio289588TrackInfoListener implements TrackInfoCallback {
    final Audio289588 outer;
    final AudioItem item;

    Audio289588TrackInfoListener(Audio289588 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3); // track info progress dialog
        outer.infoTitle = item.title;
        // A null trackInfo still shows the info dialog, with artist, album and year blank.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // Every info field is set before this call and before the dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2); // track info dialog
    }
}
