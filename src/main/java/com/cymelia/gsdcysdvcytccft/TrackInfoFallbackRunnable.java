/*
 * Removes dialog 3 and calls clearTrackInfoRequest and prepareTrackInfoDialog on the activity,
 * then fills the track info fields from the item alone: title and description come from the item
 * and the other fields are blank. applyTrackInfo uses them, and dialog 2 opens.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio289668 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio289668 audio289668, AudioItem audioItem) {
        this.activity = audio289668;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio289668.clearTrackInfoRequest(this.activity);
        Audio289668.prepareTrackInfoDialog(this.activity);
        // These fields are set after prepareTrackInfoDialog and before applyTrackInfo, so
        // applyTrackInfo gets these values.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio289668.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
