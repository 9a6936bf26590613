/*
 * Callback that fills the owner's track info fields from the item and an optional TrackInfo, then
 * shows dialog 2. The fields are set before showDialog(2), so they are in place when that dialog
 * is shown.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289666TrackInfoListener implements TrackInfoCallback
{
	final Audio289666 owner;
	final AudioItem item;

	Audio289666TrackInfoListener(Audio289666 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.resetCurrentAlertDialog();
		this.owner.trackInfoTitle = this.item.title; // get title regardless
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (null != trackInfo) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.hideExtendedPlayerScreen();
		this.owner.showingTrackInfo = true;
		this.owner.stopPlayerNotificationsUpdates();
		this.owner.showDialog(2);
	}

}
