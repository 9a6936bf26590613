/*
 * Handles a track info lookup for one AudioItem. It closes dialog 3, copies the item's title and
 * description plus the lookup's artist, album and year into the owning Audio289671, and then shows
 * dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289671TrackInfoListener implements 
	TrackInfoCallback {
	
	final Audio289671 outer;
	final AudioItem item;
Audio289671TrackInfoListener(Audio289671 audio, AudioItem item) {
	outer = audio;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	outer.removeDialog(3);
	outer.trackInfoTitle = this.item.title;
	// A null result blanks artist, album and year instead of leaving earlier values in place.
	if (trackInfo != null) {
		outer.trackInfoArtist = trackInfo.artist;
		outer.trackInfoAlbum = trackInfo.album;
		outer.trackInfoYear = trackInfo.year;
	}
	else
	{
	  outer.trackInfoArtist = "";
	  outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
	}
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}
}
