package com.cymelia.gsdcysdvcytccft;

final class Audio289650BasicInfoRunnable implements Runnable {

	final com.cymelia.gsdcysdvcytccft.Audio289650 audio;
	final AudioItem item;
	
	Audio289650BasicInfoRunnable(Audio289650 ctx, AudioItem item) {
		audio = ctx;
		this.item = item;
	}

	// show the track info dialog without fetched track details
	@Override
	public final void run() {
		// dispose of the wait dialog here
		audio.removeDialog(3);
		// initialize info props prior to refreshing
		audio.resetTrackInfo();
		// always the title
		audio.trackInfoTitle = item.title;
		// populate the fields in the object
		audio.trackInfoArtist = "";
		// This is the fallback when no track details are available. It sets the same fields as the
		// TrackInfoListener path, but leaves artist, album and year empty.
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		// always shoutcast
		audio.trackInfoShoutcast = "";
		// and description
		audio.trackInfoDescription = item.description;
		// populate the dialog fields
		audio.refreshTrackInfoFields();
		// try showing the dialog
		audio.showingTrackInfo = true;
		audio.updateTrackInfoView();
		audio.showDialog(2);
	} // run
	
} // class Audio289650BasicInfoRunnable
