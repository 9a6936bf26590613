/*
 * Shows the track-info dialog from the item alone. Dialog 3 is removed, artist, album, year and
 * shoutcast are blanked, and the title and description come from the item before dialog 2 opens.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289695BasicInfoRunnable implements Runnable {
	final Audio289695 owner;
	final AudioItem item;

	Audio289695BasicInfoRunnable(Audio289695 audio289695, AudioItem audioitem) {
		owner = audio289695;
		item = audioitem;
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
