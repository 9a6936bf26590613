/*
 * Shows Audio289651's track info dialog for an item without looked-up details: it removes dialog
 * 3, sets title and description, blanks artist, album, year and shoutcast, then shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289651BasicInfoRunnable implements Runnable {
	Audio289651BasicInfoRunnable(Audio289651 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audio289651 outer;
	final AudioItem item;
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

}
