/*
 * Shows track info for one AudioItem with no lookup result. On the owning Audio289687 it closes
 * dialog 3 and calls resetTrackInfoFields. It then sets title and description from the item with
 * the other fields blank, binds and refreshes the views, and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289687BasicInfoRunnable implements Runnable {
	final Audio289687 parent;
	final AudioItem item;
	
	Audio289687BasicInfoRunnable(Audio289687 audio287997, AudioItem audioitem) {
		parent = audio287997;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		parent.removeDialog(3);
		parent.resetTrackInfoFields();
		
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = ""; 
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;

		parent.bindTrackInfoFields();
		parent.showingTrackInfo = true;
		parent.refreshTrackInfoViews();
		parent.showDialog(2);
	}
}
