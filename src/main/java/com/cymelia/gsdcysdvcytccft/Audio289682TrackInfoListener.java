/*
 * Applies a track info lookup for one AudioItem to the owning Audio289682. After closing dialog 3
 * and calling updateTrackInfoAlbumArt, it fills the track info fields and calls
 * showTrackInfoShoutcast. It then sets showingTrackInfo, runs saveTrackInfoHtml and shows dialog
 * 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289682TrackInfoListener
implements
TrackInfoCallback
{
	private final AudioItem item;
	private final Audio289682 activity;
	Audio289682TrackInfoListener(Audio289682 activity,
				   AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.updateTrackInfoAlbumArt();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty.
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
		activity.showTrackInfoShoutcast();
		activity.showingTrackInfo = true;
		activity.saveTrackInfoHtml();
		activity.showDialog(2);
	}
}
