/*
 * Shows a track info lookup result for one item on Audio289648: after removing dialog 3 and the
 * pending dialogs it fills the trackInfo fields from the item and the result (artist, album and
 * year blank when null), resets the dialog metrics, sets showingTrackInfo, shows the pending
 * dialogs again and then dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289648TrackInfoListener implements TrackInfoCallback {
	final Audio289648 audio;
	final AudioItem item;
	
	Audio289648TrackInfoListener(Audio289648 audioActivity, AudioItem audioItem) {
		audio = audioActivity; item = audioItem;
	}
	
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		
		audio.removePendingDialogs();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoDialogMetrics();
		audio.showingTrackInfo = true;
		audio.showPendingDialogs();
		audio.showDialog(2);
	}
};
