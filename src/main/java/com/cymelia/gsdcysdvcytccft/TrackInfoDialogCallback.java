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
		Audio289600.hideRefreshProgress(activity);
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
		Audio289600.refreshList(activity);
		activity.showingTrackInfo = true;
		Audio289600.refreshTrackDisplay(activity);
		activity.showDialog(2);
	}
}
