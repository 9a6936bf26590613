/*
 * Copies a TrackInfo result for one item into the activity's track info fields, then removes
 * dialog 3 and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioItemInfoListener implements TrackInfoCallback
{

	final Audio289615 activity;
	final AudioItem item;

	AudioItemInfoListener(Audio289615 audio289615, AudioItem audioitem)
	{
		activity = audio289615;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so they are never null.
		if (null != trackinfo)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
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
