/*
 * Copies a lookup result for one item into an Audio289627's track-info fields and switches from
 * dialog 3 to dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289627TrackInfoListener implements TrackInfoCallback
{
	private final Audio289627 	owner;
	private final AudioItem item;
	
	Audio289627TrackInfoListener(Audio289627 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, and the dialog still
		// opens.
		if (trackInfo!=null)
		{
		    owner.trackInfoArtist = trackInfo.artist;
		    owner.trackInfoAlbum = trackInfo.album;
		    owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showingTrackInfo = true;
		
		
		owner.showDialog(2);
	}

}
