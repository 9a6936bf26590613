/*
 * Shows parsed TrackInfo for one track: it removes dialog 3, fills the owner's track-info fields
 * and shows dialog 2. Title and description always come from the track, and shoutcast is always
 * blank.
 */
package com.cymelia.gsdcysdvcytccft;

// Get parsed track info and display results
final class Audio289641TrackInfoListener implements TrackInfoCallback {
	final AudioItem track;
	final Audio289641 owner;

	Audio289641TrackInfoListener(Audio289641 audio, AudioItem audioitem) {
		owner = audio;
		this.track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTitle = this.track.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if(trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
