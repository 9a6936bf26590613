/*
 * Shows a track info lookup result for one item on Audio289651: it removes dialog 3 and copies the
 * item's title and description and the result's artist, album and year, leaving those three blank
 * for a null result, then shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289651TrackInfoListener implements TrackInfoCallback {
	Audio289651TrackInfoListener(Audio289651 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audio289651 outer;
	final AudioItem item;
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
