/*
 * Fills an Audio289623's track-info fields from a lookup result and the item, then closes dialog 3
 * and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289623TrackInfoListener implements TrackInfoCallback {

    final Audio289623 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTitle = this.audioItem.title;
        // A null result blanks artist, album and year; title and description still come from the
        // item, so the dialog always opens.
        if(info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist= "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio289623TrackInfoListener(Audio289623 audio289623, AudioItem audioitem) {
        outer = audio289623;
        this.audioItem = audioitem;
    }
}
