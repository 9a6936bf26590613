/*
 * Passes the result of one item's metadata download to the owning screen, opening its track info
 * dialog on success.
 */
package com.cymelia.gsdcysdvcytccft;

final class ItemLoadCallback implements MetadataTask.DownloadListener {
	final Audio289607 owner;
	final AudioItem item;

	ItemLoadCallback(Audio289607 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		owner.showTrackInfoDialog(item, trackMetadata);
	}

	@Override
	public final void onError(String message, int level) {
		// Only levels -3 and -1 keep the message, in lastBadHtml; other levels are ignored.
		switch (level) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
