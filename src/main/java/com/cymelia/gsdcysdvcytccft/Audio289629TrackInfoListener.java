/*
 * Fills an Audio289629's track-info fields for one item once a lookup completes, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item; artist, album and year
 * come from the result.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289629TrackInfoListener
implements TrackInfoCallback {
    private final Audio289629 activity;
    private final AudioItem item;

    Audio289629TrackInfoListener(Audio289629 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Blanks title, artist and album when trackInfo is null. songInfoReady is set before the
     * dialog is rebuilt and shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings rather than null, so an
        // earlier track's values never remain.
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
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
