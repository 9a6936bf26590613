/*
 * Shows a track info lookup result for one item on Audio289647: it removes dialog 3, reclaims
 * status views, fills the trackInfo fields from the item and the result, runs setTrackInfoView
 * with them in place, hides the bottom bars and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289647TrackInfoListener implements TrackInfoCallback
{
	final Audio289647 owner;
	final AudioItem item;
	
	
	Audio289647TrackInfoListener(Audio289647 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo tiffi)
	{
		this.owner.removeDialog(3);
		this.owner.reclaimStatusViews();
		this.owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank.
		if (tiffi != null)
	       {
	      	 this.owner.trackInfoArtist = tiffi.artist;
	      	 this.owner.trackInfoAlbum = tiffi.album;
	      	 this.owner.trackInfoYear = tiffi.year;
	       }
	       else
	       {
	      	 this.owner.trackInfoArtist = "";
	      	 this.owner.trackInfoAlbum = "";
	      	 this.owner.trackInfoYear = "";
	       }
	       this.owner.trackInfoShoutcast = "";
	       this.owner.trackInfoDescription = item.description;
	       this.owner.setTrackInfoView();
	       this.owner.showingTrackInfo = true;
	       this.owner.hideBottomBars();
	       this.owner.showDialog(2);
	}
}
