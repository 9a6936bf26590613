/*
 * Handles a TrackInfo result for one AudioItem on an Audio289608. It stores the result in the
 * activity's track-info fields and then replaces dialog 3 with dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289608TrackInfoListener implements TrackInfoCallback {
    final Audio289608 owner;
    final AudioItem item;

    Audio289608TrackInfoListener(Audio289608 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album and year come from the result when one arrived. A null result blanks them,
        // while the title and description are still taken from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The flag is set before showDialog, so it is already true when dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
