/*
 * On a TrackInfoCallback answer, removes dialog 3 of Audio289699 and hides the refresh action. It
 * fills title and description from the item, and artist, album and year from the TrackInfo, or
 * blanks when it is null. It then refreshes the playlist view, sets showingTrackInfo, calls
 * expandPlaylist and shows dialog 2, in that order.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289699TrackInfoListener implements TrackInfoCallback {

    final Audio289699 outer;
    final AudioItem item;

    Audio289699TrackInfoListener(Audio289699 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        outer.hideRefreshAction();

        outer.trackInfoTitle = item.title;

        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.expandPlaylist();
        outer.showDialog(2);
    }
}
