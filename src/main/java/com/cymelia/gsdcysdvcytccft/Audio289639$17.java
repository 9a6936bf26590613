package com.cymelia.gsdcysdvcytccft;

/**
 * Title and description always come from the item. A null trackInfo blanks artist, album and year.
 * The shoutcast field is always cleared.
 */
final class Audio289639$17 implements TrackInfoCallback {
	
	final Audio289639 owner;
	final AudioItem val$item;
	
	Audio289639$17(Audio289639 owner, AudioItem audioItem) {
		this.owner = owner;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) { 
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = val$item.title;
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
		owner.trackInfoDescription = val$item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.expandPlaylist();
		owner.showDialog(2);	
	}

}
