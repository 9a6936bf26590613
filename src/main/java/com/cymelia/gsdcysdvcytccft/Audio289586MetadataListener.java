package com.cymelia.gsdcysdvcytccft;

/**
 * Passes loaded track metadata on to the activity and keeps the HTML reported
 * with states -3 and -1.
 */
final class Audio289586MetadataListener implements MetadataTask.DownloadListener {
	Audio289586MetadataListener(Audio289586 _Parent, AudioItem _TrackItem) {
		parent = _Parent;
		trackItem = _TrackItem;
	}

	final Audio289586 parent;
	final AudioItem trackItem;

	@Override
	public final void onMetadataLoaded(TrackMetadata tags) {
		// Sends the track captured at construction together with the metadata.
		parent.sendTrackInfoRequest(trackItem, tags);
	}

	@Override
	public final void onError(String html, int state) {
		switch (state) {
		case -3:
		case -1: {
			// Only the latest such HTML is kept. Each -3 or -1 report overwrites the one before.
			parent.lastBadHtml = html;
			break;
		}
		default:
			break;
		}
	}

}
