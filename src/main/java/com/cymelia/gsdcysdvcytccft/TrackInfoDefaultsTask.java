/*
 * Fills the owner's track info fields with defaults and shows the dialog: it removes dialog 3,
 * takes the title and description from the item, clears artist, album, year and shoutcast, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Runnable for Track information defaults.
 */
final class TrackInfoDefaultsTask implements Runnable {
    final Audio289621 owner;
    final AudioItem item;

    TrackInfoDefaultsTask(Audio289621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);


        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist    = "";
        owner.trackInfoAlbum     = "";
        owner.trackInfoYear      = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
