/*
 * Relays MetadataTask results for one item to Audio289651: loaded metadata goes to showTrackInfo
 * with that item, while error codes -3 and -1 store the text in lastBadHtml and others are
 * ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289651MetadataListener implements MetadataTask.DownloadListener {
	Audio289651MetadataListener(Audio289651 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	final Audio289651 outer;
	final AudioItem item;
	@Override
	public final void onMetadataLoaded(TrackMetadata properties) {
		this.outer.showTrackInfo(this.item, properties);
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1: {
				this.outer.lastBadHtml = message;
				break;
			}
			default:
				break;
		}
	}

}
