package com.cymelia.gsdcysdvcytccft;

/**
 * Fills the activity's track fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio289702$17 implements TrackInfoCallback {
    final Audio289702 activity;
    final AudioItem item;

    Audio289702$17(Audio289702 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio289702.access$5100(this.activity);
        this.activity.trackTitle = this.item.title;
        // With no TrackInfo, artist, album and year become empty strings, never null. Comment is
        // always blank.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audio289702.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        Audio289702.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
