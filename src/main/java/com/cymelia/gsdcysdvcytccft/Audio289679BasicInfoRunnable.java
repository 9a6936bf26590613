/*
 * Shows basic track info for an AudioItem with no lookup data. It closes dialog 3, hides the
 * progress bar and enables controls on the owning Audio289679. It then sets title and description
 * from the item, blanks the rest, builds the info message and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289679BasicInfoRunnable implements Runnable {
    final Audio289679 owner;
    final AudioItem item;

    Audio289679BasicInfoRunnable(Audio289679 audio289679, AudioItem audioitem) {
        owner = audio289679;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideProgressBar();
        owner.enableControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildInfoMessage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
