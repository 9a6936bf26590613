/*
 * Copies a track info lookup result for one AudioItem into the owning Audio289677 and shows dialog
 * 2 after removing dialog 3. Title and description always come from the item, and shoutcast is
 * always cleared.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289677TrackInfoListener implements TrackInfoCallback {

    final Audio289677 outer;

    final AudioItem item;

    Audio289677TrackInfoListener(final Audio289677 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        if (null != trackInfo) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // With no result, the chained assignment sets artist, album and year to the empty
            // string.
            outer.trackInfoArtist = outer.trackInfoAlbum = outer
                    .trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
