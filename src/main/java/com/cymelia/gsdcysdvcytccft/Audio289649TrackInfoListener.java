/*
 * Shows a track info lookup result for one item on Audio289649: it removes dialog 3, clears the
 * previous info, copies the item's title and description and the result's artist, album and year
 * (blank when null), calls updateTrackInfo, refreshes controls and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289649TrackInfoListener implements TrackInfoCallback {
	final Audio289649 owner;
	final AudioItem item;

	Audio289649TrackInfoListener(final Audio289649 audio289649, final AudioItem item) {
		owner = audio289649;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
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
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshControls();
		owner.showDialog(2);
	}
}
