/*
 * Loads a track info lookup result for one AudioItem into the owning Audio289684's track fields.
 * Title and path come from the item, and the description is always blank. It then sets
 * trackInfoReady and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289684TrackInfoListener implements TrackInfoCallback
{
	final Audio289684 outer;
	final AudioItem item;
	Audio289684TrackInfoListener(Audio289684 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackTitle = item.title;
		// A null result gives empty artist, album and year.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackDescription = "";
		outer.trackPath = item.path;
		outer.trackInfoReady = true;
		// Show the track info dialog.
		outer.showDialog(2);
	}
};
