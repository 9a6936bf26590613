/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * stream text empty, then removes dialog 3 and shows dialog 2. The fields are set before
 * showDialog(2), so that dialog sees the new values.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289653BasicInfoRunnable implements Runnable {

	Audio289653BasicInfoRunnable(Audio289653 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio289653 audio;
	final AudioItem item;

	@Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = item.title;
        // Cleared rather than left alone, so values from a previously shown track never carry over
        // into this dialog.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
