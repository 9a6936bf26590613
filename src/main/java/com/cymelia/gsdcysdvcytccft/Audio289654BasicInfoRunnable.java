/*
 * Fallback path for the owner's info dialog when only the AudioItem is known. It removes dialog 3,
 * clears any lookup, restarts the info timer, sets the title and description with the other fields
 * empty, refreshes album art and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289654BasicInfoRunnable implements Runnable {
    final Audio289654 owner;
    final AudioItem item;

    Audio289654BasicInfoRunnable(Audio289654 owner,
                               AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The old lookup is cleared and the timer restarted before any field changes. The album
        // art update and showDialog(2) come after the fields are set, so both see the new values.
        owner.clearTrackInfoLookup();
        owner.startTrackInfoTimer();

        // Just a basic info dialog.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateAlbumArt();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
