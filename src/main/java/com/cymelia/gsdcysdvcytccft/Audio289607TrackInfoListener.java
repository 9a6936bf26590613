/*
 * Fills the track-info fields of an Audio289607 from a TrackInfo result for one AudioItem. Dialog
 * 3 is removed first and dialog 2 is shown last.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289607TrackInfoListener implements TrackInfoCallback {
	final Audio289607 owner;
	final AudioItem item;

	Audio289607TrackInfoListener(Audio289607 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.trackInfoTitle = item.title;

		// When there is no result, artist, album and year are blanked, but dialog 2 still opens
		// with the item's title.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
