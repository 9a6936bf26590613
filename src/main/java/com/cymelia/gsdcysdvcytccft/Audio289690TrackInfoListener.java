/*
 * When a TrackInfoCallback answers, removes dialog 3 and resets the Audio289690 track info through
 * its static helper. Title and description come from the item, and artist, album and year come
 * from the TrackInfo, or are blank when it is null. Views are updated and the flag is set before
 * prepareTrackInfoDialog and showDialog(2).
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289690TrackInfoListener implements TrackInfoCallback {

	final Audio289690 audio;
	final AudioItem item;
	
	Audio289690TrackInfoListener(Audio289690 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio289690.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio289690.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio289690.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
