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
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
