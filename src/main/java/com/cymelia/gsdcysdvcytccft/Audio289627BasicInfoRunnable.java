/*
 * Runnable that replaces dialog 3 with dialog 2 on an Audio289627, filling only the title and
 * description from the item and blanking the other info fields.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289627BasicInfoRunnable implements Runnable
{
	private final Audio289627 	owner;
	private final AudioItem item;
	
	Audio289627BasicInfoRunnable(Audio289627 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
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
