package com.cymelia.gsdcysdvcytccft;

final class Audio289650TrackInfoListener implements TrackInfoCallback {

	final com.cymelia.gsdcysdvcytccft.Audio289650 audio;
	final AudioItem item;
	
	Audio289650TrackInfoListener(Audio289650 ctx, AudioItem item) {
		audio = ctx;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is the wait dialog and dialog 2 shows the track info. Fields are reset and filled
	 * before the dialog is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dispose of the wait dialog here
		audio.removeDialog(3);
		// initialize info props prior to refreshing
		audio.resetTrackInfo();
		// always the title
		audio.trackInfoTitle = item.title;
		// populate the fields in the object
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// A null info blanks these so values from an earlier track do not show.
			audio.trackInfoArtist = ""; 
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} // if-else
		// always shoutcast
		audio.trackInfoShoutcast = "";
		// and description
		audio.trackInfoDescription = item.description;
		// populate the dialog fields
		audio.refreshTrackInfoFields();
		// indicate that the dlg is now active
		audio.showingTrackInfo = true;
		// always update the view
		audio.updateTrackInfoView();
		// show it
		audio.showDialog(2);
	} // onTrackInfo
	
} // class Audio289650TrackInfoListener
