/*
 * Fills Audio289652's trackInfo fields from the item and the lookup result, leaving artist, album
 * and year blank when the result is null. Dialog 3 is removed and releaseWakeLock is called before
 * any field changes. initializeTrackInfoView runs once every field is set, and
 * addNoisyListenerIfAppropriate runs just before dialog 2 is shown.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Callback run after a {@link TrackInfo} has been retrieved; shows the
 * track info dialog.
 */
final class Audio289652TrackInfoListener implements TrackInfoCallback {

    final Audio289652 owner;
    final AudioItem track;

    Audio289652TrackInfoListener(Audio289652 listener, AudioItem track) {
        this.owner = listener;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.releaseWakeLock();
        this.owner.trackInfoTitle = this.track.title;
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
        this.owner.trackInfoDescription = this.track.description;
        this.owner.initializeTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.addNoisyListenerIfAppropriate();
        this.owner.showDialog(2);
    }

}
