package com.cymelia.gsdcysdvcytccft;

/**
 * Shows the info dialog with only the item's title and description, leaving the other fields
 * empty.
 */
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
        Audio289590.access$5100(activity);
        // Here access$5300 runs before the fields are filled, whereas the listener calls it
        // afterwards.
        Audio289590.access$5300(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        Audio289590.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
