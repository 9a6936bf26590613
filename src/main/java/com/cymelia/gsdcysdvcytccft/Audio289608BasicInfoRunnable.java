/*
 * Shows dialog 2 for an Audio289608 using only the AudioItem's own title and description, after
 * removing dialog 3.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289608BasicInfoRunnable implements Runnable {
    final Audio289608 owner;
    final AudioItem item;

    Audio289608BasicInfoRunnable(Audio289608 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // No TrackInfo is read here, so every other field is always set to an empty string.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
