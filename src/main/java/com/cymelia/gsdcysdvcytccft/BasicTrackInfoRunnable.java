package com.cymelia.gsdcysdvcytccft;

// Shows the track info dialog with only the item's own title and description
final class BasicTrackInfoRunnable implements Runnable {
	final Audio289600 activity;
	final AudioItem item;

	BasicTrackInfoRunnable(Audio289600 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio289600.hideRefreshProgress(activity);
		Audio289600.refreshTrackDisplay(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio289600.refreshList(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
