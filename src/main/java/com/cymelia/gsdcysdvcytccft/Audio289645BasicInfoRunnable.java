/*
 * Runnable that fills Audio289645's trackInfo fields from one AudioItem alone. Title and
 * description come from the item, and artist, album, year and shoutcast are set to empty. It then
 * closes dialog 3, sets showingTrackInfo and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289645BasicInfoRunnable
    implements Runnable {

    final Audio289645    outer;
    final AudioItem               item;

    @Override
    public final void run() {
        // Dialog 3 is closed before the fields change, and dialog 2 is opened last so it sees the
        // finished values.
        outer.removeDialog(3);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio289645BasicInfoRunnable(Audio289645 outer, AudioItem audioitem) {
        this.outer = outer;
        this.item = audioitem;
    }
}
