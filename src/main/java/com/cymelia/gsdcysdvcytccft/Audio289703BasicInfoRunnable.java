/*
 * Runnable that closes dialog 3 on Audio289703, fills the track-info fields from the item's title
 * and description with the rest empty, refreshes the track-info state and views, and opens dialog
 * 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289703BasicInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio289703 outer;

    Audio289703BasicInfoRunnable(Audio289703 audio289703, AudioItem audioItem) {
        this.outer = audio289703;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The fields are assigned between clearTrackInfo and populateTrackInfo; moving them would
        // change what each of those calls sees.
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.populateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.updateTrackInfoViews();
        this.outer.showDialog(2);
    }
}
