/*
 * Applies a track info lookup for one AudioItem to the owning Audio289679. It closes dialog 3,
 * hides the progress bar and fills the track info fields. It then builds the info message, sets
 * showingTrackInfo, re-enables controls and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289679TrackInfoListener implements TrackInfoCallback {
    final Audio289679 owner;
    final AudioItem item;

    Audio289679TrackInfoListener(Audio289679 audio289679, AudioItem audioitem) {
        owner = audio289679;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.hideProgressBar();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildInfoMessage();
        owner.showingTrackInfo = true;
        owner.enableControls();
        owner.showDialog(2);
    }
}
