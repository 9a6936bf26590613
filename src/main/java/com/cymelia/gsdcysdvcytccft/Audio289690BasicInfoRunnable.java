package com.cymelia.gsdcysdvcytccft;

final class Audio289690BasicInfoRunnable implements Runnable {

	final Audio289690 audio;
	final AudioItem item;
	
	Audio289690BasicInfoRunnable(Audio289690 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {	
		// As in the callback version, prepareTrackInfoDialog runs once the fields are filled.
		// Artist, album and year always stay blank.
		audio.removeDialog(3);
		Audio289690.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio289690.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio289690.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
