/*
 * Fallback runnable that swaps dialog 3 for dialog 2 on the Audio289611 activity through its
 * static helpers, in this order: clear, set the fields, refresh the views, set the flag, update
 * the state, then show.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Shows only the item's own title and description, with artist, album, year and shoutcast blank.
 */
final class Audio289611BasicInfoRunnable implements Runnable {
    final Audio289611 owner;
    final AudioItem item;

    Audio289611BasicInfoRunnable(Audio289611 audio289611rtsAi, AudioItem audioItem) {
        owner = audio289611rtsAi;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio289611.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio289611.refreshTrackInfoViews(owner);
        // The flag is already true by the time updateTrackInfoState and showDialog(2) run.
        owner.showingTrackInfo = true;
        Audio289611.updateTrackInfoState(owner);
        owner.showDialog(2);
    }
}
