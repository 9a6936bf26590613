/*
 * Swaps dialog 3 for track-info dialog 2, filling in the item's title and description.
 */
package com.cymelia.gsdcysdvcytccft;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio289648 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio289648 audioActivity, AudioItem audioItem) {
		audio = audioActivity; item = audioItem;
	}
	
	@Override public final void run() {
		audio.removeDialog(3);
		audio.removePendingDialogs();
		audio.showPendingDialogs();
		audio.trackInfoTitle = item.title;
		// Cleared so fields from a previously shown track do not carry over.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoDialogMetrics();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
