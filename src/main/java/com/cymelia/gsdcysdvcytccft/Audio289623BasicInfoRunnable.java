/*
 * Runnable that closes dialog 3 and opens dialog 2 of an Audio289623, showing only the item's
 * title and description; every other info field becomes an empty string.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289623BasicInfoRunnable implements Runnable {

    final Audio289623 outer;
    final AudioItem audioItem;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = this.audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio289623BasicInfoRunnable(Audio289623 audio289623, AudioItem audioitem) {
        outer = audio289623;
        this.audioItem = audioitem;
    }
}
