/*
 * Runnable that removes dialog 3, sets the activity's track-info fields for the item, and shows
 * dialog 2. Only the title and description come from the item; artist, album, year and shoutcast
 * are set to empty strings.
 */
package com.cymelia.gsdcysdvcytccft;

final class ShowTrackDialogTask implements Runnable {
    final Audio289583 activity;
    final AudioItem item;

    ShowTrackDialogTask(Audio289583 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
