/*
 * Runnable that closes dialog 3, fills the outer object's track-info fields from the captured item
 * alone, then opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289671BasicInfoRunnable implements 
	Runnable {
	
	final Audio289671 outer;
	final AudioItem item;

Audio289671BasicInfoRunnable(Audio289671 audio, AudioItem item) {
	outer = audio;
	this.item = item;
}

@Override
public final void run() {
	// Same outcome as Audio289671TrackInfoListener with a null trackInfo.
	outer.removeDialog(3);
	outer.trackInfoTitle = this.item.title;
	// Artist, album, year and shoutcast are blanked so values from an earlier item don't linger.
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}
}
