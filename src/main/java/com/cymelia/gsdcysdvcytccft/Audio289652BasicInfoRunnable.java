package com.cymelia.gsdcysdvcytccft;

/**
 * Runnable that removes the pending dialog and shows the track info dialog
 * with only the track's title and description filled in.
 */
final class Audio289652BasicInfoRunnable implements Runnable {

    final Audio289652 owner;
    final AudioItem track;

    Audio289652BasicInfoRunnable(Audio289652 listener, AudioItem track) {
        this.owner = listener;
        this.track = track;
    }

    @Override
    public final void run() {
        // These are the same steps as TrackInfoLoadedCallback with a null TrackInfo, except that
        // addNoisyListenerIfAppropriate runs before the fields are filled.
        this.owner.removeDialog(3);
        this.owner.releaseWakeLock();
        this.owner.addNoisyListenerIfAppropriate();
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.initializeTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}
