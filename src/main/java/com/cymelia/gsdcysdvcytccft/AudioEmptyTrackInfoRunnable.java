/*
 * Fills the activity's track-info fields with only the item's title and description, blanking the
 * rest, then replaces dialog 3 with dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioEmptyTrackInfoRunnable implements Runnable {
	final Audio289705 audio;
	final AudioItem item;

	AudioEmptyTrackInfoRunnable(Audio289705 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
