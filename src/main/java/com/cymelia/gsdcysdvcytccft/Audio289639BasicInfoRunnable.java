/*
 * Runnable that closes dialog 3 of an Audio289639 and opens dialog 2 with only the item's title
 * and description, calling hideRefreshProgress, expandPlaylist and refreshList on the owner first.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289639BasicInfoRunnable implements Runnable {
	final Audio289639 owner;
	final AudioItem item;
	
	Audio289639BasicInfoRunnable(Audio289639 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.expandPlaylist();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
