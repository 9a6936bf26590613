/*
 * Shows dialog 2 for an Audio289613 using only the AudioItem's title and description, after
 * removing dialog 3.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289613BasicInfoRunnable implements Runnable
{
	final Audio289613 activity;
	final AudioItem item;
	
	Audio289613BasicInfoRunnable(final Audio289613 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override public void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// No lookup result is used on this path, so artist, album, year and shoutcast are always
		// empty.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
