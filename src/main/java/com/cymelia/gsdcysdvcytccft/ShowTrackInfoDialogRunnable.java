/*
 * Copies one item's title and description into the activity's track-info fields, blanks the rest,
 * marks the info as showing and opens dialog 2 after removing dialog 3.
 */
package com.cymelia.gsdcysdvcytccft;

final class ShowTrackInfoDialogRunnable implements Runnable {
    final Audio289702 activity;
    final AudioItem item;

    ShowTrackInfoDialogRunnable(Audio289702 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // Fields the item doesn't supply are blanked so values left from a previous track don't
        // appear.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
