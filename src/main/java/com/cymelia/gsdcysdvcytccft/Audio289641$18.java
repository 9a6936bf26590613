package com.cymelia.gsdcysdvcytccft;

// Fail Over to what is available
final class Audio289641$18 implements Runnable {
	final AudioItem val$track;
	final Audio289641 owner;
	
	Audio289641$18(Audio289641 audio, AudioItem audioitem) {
		owner = audio;
		val$track = audioitem;
	}

	@Override
	public final void run() {
		// Shows the same dialog as a successful lookup, using only the title and description the
		// track already has.
		owner.removeDialog(3);
		owner.trackInfoTitle = val$track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$track.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
