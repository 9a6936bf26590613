/*
 * Swaps the track info progress dialog for the track info dialog, after filling the owning
 * Audio289588's info fields from one AudioItem.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoRunnable implements Runnable {
    final Audio289588 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio289588 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // track info progress dialog
        outer.infoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so that values left from an earlier track
        // are not shown.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2); // track info dialog
    }

}
