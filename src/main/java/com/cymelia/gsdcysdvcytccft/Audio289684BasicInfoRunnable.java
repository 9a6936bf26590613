/*
 * Fills the owning Audio289684's track fields for an AudioItem with no lookup data. Title and path
 * come from the item, and artist, album, year and description are blank. It then closes dialog 3,
 * sets trackInfoReady and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289684BasicInfoRunnable implements Runnable
{
	final Audio289684 outer;
	final AudioItem item;
	Audio289684BasicInfoRunnable(Audio289684 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackDescription = "";
		outer.trackPath = item.path;
		outer.trackInfoReady = true;
		// Show the track info dialog.
		outer.showDialog(2);
	}
};
