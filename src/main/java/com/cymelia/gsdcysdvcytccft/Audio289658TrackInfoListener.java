/*
 * Handles a track-info lookup result for Audio289658. It removes dialog 3, clears the earlier
 * info, fills the fields and shows dialog 2. The owner's static helpers run in a fixed order:
 * clear, set fields, update views, mark as showing, prepare the dialog, then show it.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289658TrackInfoListener implements
		TrackInfoCallback {

	final Audio289658 owner;
	final AudioItem item;
	
	Audio289658TrackInfoListener (Audio289658 my, AudioItem item) {
		this.owner = my;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio289658.clearTrackInfo(owner);
		owner.trackInfoTitle = this.item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// Views are updated only after every field is set. A null result reaches this point with
		// artist, album and year empty.
		Audio289658.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio289658.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

}
