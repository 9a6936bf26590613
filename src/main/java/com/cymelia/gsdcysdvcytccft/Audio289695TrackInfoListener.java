/*
 * On a TrackInfoCallback answer, removes dialog 3 of Audio289695 and sets title and description
 * from the item. Artist, album and year come from the TrackInfo, or are blank when it is null. It
 * clears trackInfoShoutcast, sets showingTrackInfo and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289695TrackInfoListener implements TrackInfoCallback {
	final Audio289695 owner;
	final AudioItem item;

	Audio289695TrackInfoListener(Audio289695 audio289695, AudioItem audioitem) {
		owner = audio289695;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
