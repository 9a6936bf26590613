/*
 * Fills the activity's track info fields from a lookup result and shows dialog 2 after removing
 * dialog 3. The title and description always come from the item, while artist, album and year come
 * from the result.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoReadyCallback
implements TrackInfoCallback {
    final Audio289595 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio289595 activity, AudioItem browserItem) {
        this.audio = activity;
        this.item = browserItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearDroppedFrames();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always cleared, since TrackInfo supplies no value for it here.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.adjustTrackInfoFont();
        this.audio.showingTrackInfo = true;
        this.audio.showTextTransition();
        this.audio.showDialog(2);
    }
}
