/*
 * Closes dialog 3 and shows dialog 2 with track info built only from the item's title and
 * description.
 */
package com.cymelia.gsdcysdvcytccft;

final class ShowDetailsRunnable implements Runnable {
	final Audio289607 owner;
	final AudioItem item;

	ShowDetailsRunnable(Audio289607 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.trackInfoTitle = item.title;
		// Other fields are blanked so nothing from an earlier track shows.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
