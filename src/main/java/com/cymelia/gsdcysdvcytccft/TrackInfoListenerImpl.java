/*
 * TrackInfoCallback that removes dialog 3, copies a received TrackInfo into the activity's
 * track-info fields, and then shows dialog 2. Title and description always come from the
 * AudioItem. Artist, album and year come from info when it is not null and are empty strings
 * otherwise. Shoutcast is always cleared, and showingTrackInfo is set before the dialog appears.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoListenerImpl implements TrackInfoCallback {
    final Audio289590 activity;
    final AudioItem item;

    TrackInfoListenerImpl(final Audio289590 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;

        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
