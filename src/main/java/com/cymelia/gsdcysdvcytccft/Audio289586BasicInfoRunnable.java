package com.cymelia.gsdcysdvcytccft;

/**
 * Shows the track info dialog with only the track's own title and description.
 */
final class Audio289586BasicInfoRunnable implements Runnable {
	Audio289586BasicInfoRunnable(Audio289586 _Parent, AudioItem _TrackItem) {
		parent = _Parent;
		trackItem = _TrackItem;
	}

	final Audio289586 parent;
	final AudioItem trackItem;

	@Override
	public final void run() {
		parent.removeDialog(3);
		parent.removeTrackInfoProgressDialog();
		parent.setTrackInfoSpecs();
		parent.trackInfoTitle = trackItem.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = trackItem.description;
		parent.enableMeasureTrackInfoWidth();
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}

}
