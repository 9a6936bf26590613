package com.cymelia.gsdcysdvcytccft;

/**
 * Shows track info for one item without a lookup; only title and description come from the item.
 */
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
        Audio289702.access$5100(this.activity);
        // Unlike TrackInfoLoadedCallback, this runs before the fields are filled in.
        Audio289702.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audio289702.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
