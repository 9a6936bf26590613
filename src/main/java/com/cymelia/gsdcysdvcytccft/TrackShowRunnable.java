/*
 * Shows track info for one item using only its own fields: it removes dialog 3, resets the owner's
 * alert dialog and notification updates, sets title and description, blanks artist, album, year
 * and shoutcast, hides the extended player screen, then opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackShowRunnable implements Runnable
{
	final Audio289666 owner;
	final AudioItem item;

	TrackShowRunnable(Audio289666 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.resetCurrentAlertDialog();
		this.owner.stopPlayerNotificationsUpdates();
		this.owner.trackInfoTitle = this.item.title; // get title regardless
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.hideExtendedPlayerScreen();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
