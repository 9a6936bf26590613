/*
 * Takes fetched track info for one item and writes it into Audio289702's track-info fields. It
 * closes dialog 3, uses the item's title and description plus the info's artist, album and year,
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289702TrackInfoListener implements TrackInfoCallback {
    final Audio289702 activity;
    final AudioItem item;

    Audio289702TrackInfoListener(Audio289702 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // With a null result the dialog still opens, with artist, album and year as empty strings
        // instead of values from a previous track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is empty in both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
