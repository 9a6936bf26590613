package com.cymelia.gsdcysdvcytccft;

/**
 * Fallback that shows only the item's own title and description, with every other track-info field
 * blank.
 */
final class Audio289639$18 implements Runnable {
	final Audio289639 owner;
	final AudioItem val$item;
	
	Audio289639$18(Audio289639 owner, AudioItem audioItem) {
		this.owner = owner;
		val$item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.expandPlaylist();
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
