/*
 * Callback that receives a TrackInfo result, removes dialog 3, fills the activity's track-info
 * fields from the item and the result, then sets showingTrackInfo and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio289583 activity;
    final AudioItem item;

    TrackInfoListener(Audio289583 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // A null info still leads to dialog 2, with artist, album and year set to empty strings
        // rather than left at earlier values.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
