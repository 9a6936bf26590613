/*
 * Fills an Audio289617's track-info fields from a lookup result and the item it was for, then
 * swaps dialog 3 for dialog 2. Title and description always come from the item.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289617TrackInfoListener implements TrackInfoCallback {
    final Audio289617 outer;
    final AudioItem a;
    
    Audio289617TrackInfoListener(final Audio289617 audio, final AudioItem item) {
        outer = audio;
        this.a = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTitle = this.a.title;
        // A null result still opens dialog 2, with artist, album and year as empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.a.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
