/*
 * Receives fetched track info for an item and fills the activity's fields: the title and
 * description come from the item, and the artist, album and year come from the result. It then
 * shows the info dialog.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio289705 audio;
	final AudioItem item;

	AudioTrackInfoCallback(Audio289705 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 shows progress while fetching, dialog 2 shows the track info
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with those three fields blank.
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
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
