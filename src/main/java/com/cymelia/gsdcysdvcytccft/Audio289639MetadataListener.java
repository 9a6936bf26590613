/*
 * Listener for one Audio289639 item's metadata download: loaded metadata goes to showTrackInfo
 * with the item, and errors with codes -3 or -1 are stored in lastBadHtml.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289639MetadataListener implements MetadataTask.DownloadListener {
	
	final Audio289639 owner;
	final AudioItem item;
	
	Audio289639MetadataListener(Audio289639 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(this.item, metadata); 
	}
	
	@Override
	public final void onError(String html, int errorMode) {
		// Keep the response received for these error codes
		switch (errorMode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
