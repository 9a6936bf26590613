/*
 * Callback for a track-info lookup on one AudioItem in Audio289645. It closes progress dialog 3
 * and fills the trackInfo fields, taking title and description from the item and artist, album and
 * year from the result. It then sets showingTrackInfo before opening dialog 2, the order the
 * dialog's preparation relies on.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289645TrackInfoListener implements TrackInfoCallback {

    final Audio289645    outer;
    final AudioItem               item;

    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year become empty strings, so
        // those rows are hidden and only title and description can appear.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio289645TrackInfoListener(Audio289645 outer, AudioItem audioitem) {
        this.outer = outer;
        this.item = audioitem;
    }
}
