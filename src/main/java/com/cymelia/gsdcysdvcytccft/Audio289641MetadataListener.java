/*
 * Handles MetadataTask results for one track: a successful load is passed with that track to
 * owner.showTrackInfo, while an error only stores its message in owner.lastBadHtml.
 */
package com.cymelia.gsdcysdvcytccft;

// Callback for when track info has been retrieved
final class Audio289641MetadataListener implements MetadataTask.DownloadListener {
	final Audio289641 owner;
	final AudioItem track;
	
	Audio289641MetadataListener(Audio289641 audio, AudioItem audioitem) {
		owner = audio;
		this.track = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata data) {
		owner.showTrackInfo(this.track, data);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 record s; any other code is ignored and leaves lastBadHtml
		// unchanged.
		switch(i) {
			case -1:
			case -3:
				owner.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
}
