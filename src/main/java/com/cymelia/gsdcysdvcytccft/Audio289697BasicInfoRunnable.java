/*
 * A Runnable that shows dialog 2 of Audio289697 for one item with only its title and description;
 * artist, album, year and shoutcast text are always blank.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289697BasicInfoRunnable implements Runnable {
	final Audio289697 owner;
	final AudioItem item;

	Audio289697BasicInfoRunnable(Audio289697 a, AudioItem item) {
	    owner = a;
	    this.item = item;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);
	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}

}
