/*
 * Fills an Audio289639's track-info fields from a lookup result and the item, calls
 * hideRefreshProgress, refreshList and expandPlaylist on the owner, then shows dialog 2 in place
 * of dialog 3.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289639TrackInfoListener implements TrackInfoCallback {
	
	final Audio289639 owner;
	final AudioItem item;
	
	Audio289639TrackInfoListener(Audio289639 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) { 
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings.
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
		owner.trackInfoDescription = this.item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.expandPlaylist();
		owner.showDialog(2);	
	}

}
