/*
 * Copies a TrackInfo result for one AudioItem into the track-info fields of an Audio289613. Dialog
 * 3 is removed first and dialog 2 is shown last.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289613TrackInfoListener implements TrackInfoCallback
{
	final Audio289613 activity;
	final AudioItem item;
	
	Audio289613TrackInfoListener(final Audio289613 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override public void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// Only a non-null result supplies artist, album and year. Otherwise they are blanked, so
		// no values from an earlier track remain.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
