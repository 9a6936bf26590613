/*
 * Runnable that removes dialog 3, fills the activity's track-info fields from the AudioItem alone,
 * and then shows dialog 2. Title and description come from the item, while artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoFallback implements Runnable {
    final Audio289590 activity;
    final AudioItem item;

    TrackInfoFallback(final Audio289590 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
