/*
 * Fills the owner's track-info fields from the track alone, with blank artist, album, year and
 * shoutcast, then removes dialog 3, sets showingTrackInfo and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

// Fail Over to what is available
final class Audio289641BasicInfoRunnable implements Runnable {
	final AudioItem track;
	final Audio289641 owner;
	
	Audio289641BasicInfoRunnable(Audio289641 audio, AudioItem audioitem) {
		owner = audio;
		this.track = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = this.track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
