/*
 * Receives a track-info lookup result for one AudioItem and fills the owner's fields: title and
 * description from the item, and artist, album and year from the result or empty when it is null.
 * It then refreshes album art, marks info as showing, restarts the timer and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289654TrackInfoListener implements TrackInfoCallback {
    final Audio289654 owner;
    final AudioItem item;

    Audio289654TrackInfoListener(Audio289654 owner,
                               AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoLookup();

        owner.trackInfoTitle = item.title;
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateAlbumArt();

        owner.showingTrackInfo = true;
        // The timer starts only after showingTrackInfo is true and all fields are set, and before
        // the dialog opens. This matches the order in Audio289654BasicInfoRunnable apart from
        // where the timer call sits.
        owner.startTrackInfoTimer();
        owner.showDialog(2);
    }
}
