/*
 * Shows the track info dialog for an AudioItem that has no lookup data. Dialog 3 is closed, the
 * owner's fields get the item's title and description with the other fields blank, and dialog 2 is
 * shown.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289677BasicInfoRunnable implements Runnable {

    final Audio289677 outer;

    final AudioItem item;


    Audio289677BasicInfoRunnable(final Audio289677 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer
                .trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
