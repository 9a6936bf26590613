/*
 * Shows Audio289647's track info dialog for an item without looked-up details: after removing
 * dialog 3 and calling reclaimStatusViews and hideBottomBars, it sets title and description,
 * blanks the other fields, runs setTrackInfoView, sets showingTrackInfo and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289647BasicInfoRunnable implements Runnable
{
	final Audio289647 owner;
	final AudioItem item;
	
	
	Audio289647BasicInfoRunnable(Audio289647 owner, AudioItem item)
	{
	       this.owner = owner;
	       this.item = item;
	}
	
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.reclaimStatusViews();
		this.owner.hideBottomBars();
	       this.owner.trackInfoTitle = item.title;
	       this.owner.trackInfoArtist = "";
	       this.owner.trackInfoAlbum = "";
	       this.owner.trackInfoYear = "";
	       this.owner.trackInfoShoutcast = "";
	       this.owner.trackInfoDescription = item.description;
	       this.owner.setTrackInfoView();
	       this.owner.showingTrackInfo = true;
	       this.owner.showDialog(2);
	}
}
