/*
 * Relays MetadataTask results for one item to Audio289649: loaded metadata goes to
 * onTrackMetadataLoaded, while error codes -3 and -1 store the text in lastBadHtml and other codes
 * do nothing.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289649MetadataListener implements MetadataTask.DownloadListener {
	final Audio289649 owner;
	final AudioItem item;

	Audio289649MetadataListener(final Audio289649 audio289649, final AudioItem item) {
		owner = audio289649;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.onTrackMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(final String htmlBad, final int code) {
		switch (code) {
			case -3:
			case -1: {
				owner.lastBadHtml = htmlBad;
			}
			default:
			break;
		}
	}
}
