/*
 * Track info callback that removes dialog 3 and calls clearTrackInfoRequest. It then fills the
 * activity's track info fields from the item and an optional TrackInfo, and shows dialog 2. The
 * static Audio289668 helpers take the activity as their argument and run in a fixed order around
 * the field writes.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289668TrackInfoListener implements TrackInfoCallback {
    final Audio289668 activity;
    final AudioItem item;

    Audio289668TrackInfoListener(Audio289668 audio289668, AudioItem audioItem) {
        this.activity = audio289668;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio289668.clearTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings, not null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // applyTrackInfo runs after all six track info fields, including the description, are set,
        // and before showingTrackInfo and prepareTrackInfoDialog.
        Audio289668.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio289668.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
