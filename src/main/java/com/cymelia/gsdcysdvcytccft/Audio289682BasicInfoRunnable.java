package com.cymelia.gsdcysdvcytccft;

final class Audio289682BasicInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Audio289682 activity;
	Audio289682BasicInfoRunnable(Audio289682 activity,
					AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Fallback with no track details: artist, album and year are blank. saveTrackInfoHtml runs
		// after the fields below are assigned, as on the TrackInfoCallback path.
		activity.removeDialog(3);
		activity.updateTrackInfoAlbumArt();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoShoutcast();
		activity.showingTrackInfo = true;
		activity.saveTrackInfoHtml();
		activity.showDialog(2);
	}
}
