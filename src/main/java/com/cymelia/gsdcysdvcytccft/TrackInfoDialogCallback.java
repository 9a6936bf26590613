/*
 * Fills the activity's track-info fields from a fetched TrackInfo and the item's own title and
 * description, then removes dialog 3 and shows dialog 2. A null result leaves artist, album and
 * year empty.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio289600 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio289600 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo theTrackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		if (theTrackInfo != null) {
			activity.trackInfoArtist = theTrackInfo.artist;
			activity.trackInfoAlbum = theTrackInfo.album;
			activity.trackInfoYear = theTrackInfo.year;
		} else {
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
