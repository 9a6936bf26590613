/*
 * Applies a TrackInfo result for one AudioItem to an Audio289611, which keeps these values in
 * track* fields and updates them through static helpers. The steps run in this order: remove
 * dialog 3, call clearTrackInfo, assign the fields, call refreshTrackInfoViews, set
 * showingTrackInfo, call updateTrackInfoState and show dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289611TrackInfoListener implements TrackInfoCallback {
    final Audio289611 owner;
    final AudioItem item;

    Audio289611TrackInfoListener(Audio289611 audio289611rtsAi, AudioItem audioItem) {
        owner = audio289611rtsAi;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        owner.removeDialog(3);
        Audio289611.clearTrackInfo(owner);

        owner.trackTitle = item.title;
        // A null result leaves artist, album and year empty, and only the item's title and
        // description are shown.
        if(track != null) {
            owner.trackArtist = track.artist;
            owner.trackAlbum = track.album;
            owner.trackYear = track.year;
        }  else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // This runs after every field is assigned, so any view it fills from them gets the new
        // values.
        Audio289611.refreshTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        Audio289611.updateTrackInfoState(owner);
        owner.showDialog(2);
    }
}
