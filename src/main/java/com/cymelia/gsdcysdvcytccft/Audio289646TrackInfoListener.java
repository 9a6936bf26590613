/*
 * Takes a track info lookup result for one item and shows it on Audio289646: dialog 3 is removed,
 * the item's title and description and the result's artist, album and year go into the trackInfo
 * fields, showingTrackInfo is set and dialog 2 is shown.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289646TrackInfoListener implements TrackInfoCallback {
    final Audio289646 outer;
    final AudioItem item;

    Audio289646TrackInfoListener(Audio289646 audio, AudioItem audioItem)
    {
        this.outer = audio; this.item = audioItem;
    }  // Audio289646TrackInfoListener

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);

		this.outer.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
