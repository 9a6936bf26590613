/*
 * Handles a TrackInfo result by removing dialog 3, filling the owner's track info fields and
 * showing dialog 2. The title and description always come from the item and shoutcast is always
 * cleared; artist, album and year come from info when it is present.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 *  Callback that shows the Track information dialog,
 *  falling back to empty fields when no information was retrieved.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio289621 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio289621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	owner.removeDialog(3);

    	owner.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings, the same values
        // TrackInfoDefaultsTask sets.
        if (info != null) {
        	owner.trackInfoArtist    	= info.artist;
        	owner.trackInfoAlbum     	= info.album;
        	owner.trackInfoYear      	= info.year;
        } else {
        	owner.trackInfoArtist    = "";
        	owner.trackInfoAlbum     = "";
        	owner.trackInfoYear      = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
