package com.cymelia.gsdcysdvcytccft;

/**
 * Shows the track info dialog with the details that were received, if any.
 */
final class Audio289586TrackInfoListener implements TrackInfoCallback {
	Audio289586TrackInfoListener(Audio289586 _Parent, AudioItem _TrackItem) {
		parent = _Parent;
		trackItem = _TrackItem;
	}

	final Audio289586 parent;
	final AudioItem trackItem;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		parent.removeDialog(3);
		parent.removeTrackInfoProgressDialog();
		parent.trackInfoTitle = trackItem.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			parent.trackInfoArtist = trackInfo.artist;
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		// Title and description always come from the track item, so both show even without
		// details.
		parent.trackInfoDescription = trackItem.description;
		parent.enableMeasureTrackInfoWidth();
		parent.showingTrackInfo = true;
		parent.setTrackInfoSpecs();
		parent.showDialog(2);
	}

}
