package com.cymelia.gsdcysdvcytccft;

final class TrackInfoListenerImpl implements TrackInfoCallback {
    final Audio289590 activity;
    final AudioItem item;

    TrackInfoListenerImpl(final Audio289590 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills every info field and then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        Audio289590.access$5100(activity);
        activity.infoTitle = item.title;

        // A null result clears artist, album and year, so nothing from an earlier track is left in
        // them.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoYear = info.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }

        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio289590.access$4900(activity);
        // This flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        Audio289590.access$5300(activity);
        activity.showDialog(2);
    }
}
