/*
 * Takes fetched track info for one item on Audio289703. It closes dialog 3, calls clearTrackInfo,
 * writes the item's title and description and the info's artist, album and year, then runs
 * populateTrackInfo and updateTrackInfoViews around setting showingTrackInfo, and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289703TrackInfoListener
implements TrackInfoCallback {
    final AudioItem item;
    final Audio289703 outer;

    Audio289703TrackInfoListener(Audio289703 audio289703, AudioItem audioItem) {
        this.outer = audio289703;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still leads to the dialog, with artist, album and year as empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Runs only after every field above is assigned, so it sees this item's values.
        this.outer.populateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.updateTrackInfoViews();
        this.outer.showDialog(2);
    }
}
