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
		Audio289705.access$5100(audio);
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank instead of
		// null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always blanked for items, whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio289705.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio289705.access$5300(audio);
		audio.showDialog(2);
	}
}
