/*
 * Bridges a MetadataTask to Audio289658 through its static helpers. Loaded metadata goes with the
 * AudioItem to showTrackInfo, and an error message is kept in lastErrorHtml only for codes -3 and
 * -1.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289658MetadataListener implements MetadataTask.DownloadListener {

	final Audio289658 owner;
	final AudioItem item;
	
	Audio289658MetadataListener (Audio289658 my, AudioItem item) {
		this.owner = my;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Goes through a static method that takes the owner as an argument, not through an
		// instance call.
		Audio289658.showTrackInfo(owner, this.item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// only these error codes keep the message
		switch (code) {
		case -3:
		case -1:
			owner.lastErrorHtml = message;
			break;
		default:
			break;
		}
	}

}
