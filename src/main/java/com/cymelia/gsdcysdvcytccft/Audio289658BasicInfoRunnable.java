/*
 * Shows a basic info dialog for one item: it closes dialog 3, calls clearTrackInfo, sets only
 * title and description, then opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289658BasicInfoRunnable implements Runnable {

	final Audio289658 owner;
	final AudioItem item;

	Audio289658BasicInfoRunnable(Audio289658 my, AudioItem item) {
		this.owner = my;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio289658.clearTrackInfo(owner);
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// This runs after every field is set, so the views read the new values.
		Audio289658.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio289658.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

}
