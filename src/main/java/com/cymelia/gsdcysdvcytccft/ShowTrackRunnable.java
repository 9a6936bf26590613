/*
 * Shows the item's own title and description as track info. It dismisses dialog 3, fills the
 * activity's track-info fields, sets the showing flag and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class ShowTrackRunnable
implements Runnable {
    private final Audio289629 activity;
    private final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // These fields are blanked rather than left as they were, so values from an earlier track
        // do not appear in dialog 2.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    ShowTrackRunnable(Audio289629 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
