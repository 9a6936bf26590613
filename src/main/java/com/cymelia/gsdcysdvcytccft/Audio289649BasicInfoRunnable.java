/*
 * Shows Audio289649's track info dialog for an item without looked-up details: it clears the old
 * track info, refreshes controls, sets title and description with the other fields blank, calls
 * updateTrackInfo and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289649BasicInfoRunnable implements Runnable {
	final Audio289649 owner;
	final AudioItem item;

	Audio289649BasicInfoRunnable(final Audio289649 audio289649, final AudioItem item) {
		owner = audio289649;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
