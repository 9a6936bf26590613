/*
 * When a TrackInfoCallback answers, removes dialog 3 and resets the Audio289687 fields. Title and
 * description come from the item, and artist, album and year come from the TrackInfo, or are blank
 * when it is null. The fields are bound and showingTrackInfo is set before the views are refreshed
 * and dialog 2 is shown.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289687TrackInfoListener implements TrackInfoCallback {
	final Audio289687 parent;
	final AudioItem item;
	
	Audio289687TrackInfoListener(Audio289687 audio287997, AudioItem audioitem) {
		parent = audio287997;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		parent.removeDialog(3);

		parent.resetTrackInfoFields();
		parent.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			parent.trackInfoArtist = trackInfo.artist;
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;
		}
		else
		{
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;

		parent.bindTrackInfoFields();
		parent.showingTrackInfo = true;
		parent.refreshTrackInfoViews();

		parent.showDialog(2);
	}
}
