/*
 * Download listener that hands loaded metadata and its item to applyTrackMetadata. On error code
 * -1 or -3 it stores the message in statusMessage, and it ignores other codes.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289669MetadataListener implements MetadataTask.DownloadListener {
	final Audio289669 outer;
	final AudioItem item;
	Audio289669MetadataListener(final Audio289669 a, final AudioItem item) {
		outer = a;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		outer.applyTrackMetadata(item, metadata);
	}
	@Override
	public final void onError(final String message, final int retry) {
		switch (retry) {
		case -3:
		case -1:
			outer.statusMessage = message;
			break;
		default:
			break;
		}
	}
}
