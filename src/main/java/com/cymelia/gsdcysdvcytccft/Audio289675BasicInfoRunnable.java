/*
 * Shows track info for one AudioItem without any lookup result. It closes dialog 3, takes title
 * and description from the item, blanks artist, album, year and shoutcast, sets showingTrackInfo
 * on the owning Audio289675, and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289675BasicInfoRunnable implements Runnable
{
	private final AudioItem item;
	private final Audio289675 owner;
	
	Audio289675BasicInfoRunnable(Audio289675 param, AudioItem paramAudioItem)
	{
		this.owner = param;
		this.item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
