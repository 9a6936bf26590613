/*
 * Copies a lookup result into an Audio289637's info fields and opens dialog 2 after removing
 * dialog 3, calling the owner's static hooks before and after the fields are set.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289637TrackInfoListener implements TrackInfoCallback {
    final Audio289637 activity;
    final AudioItem item;

    Audio289637TrackInfoListener(Audio289637 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // resetTrackInfo runs before any field is written, and updateTrackInfo only after title,
        // artist, album, year, comment and path are all set.
        Audio289637.resetTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio289637.updateTrackInfo(this.activity);
        this.activity.infoReady = true;
        Audio289637.refreshTrackInfoViews(this.activity);
        this.activity.showDialog(2);
    }
}
