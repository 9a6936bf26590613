/*
 * Receives a MetadataTask's outcome for one AudioItem and hands loaded metadata to
 * Audio289592.showTrackInfo together with that item.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289592MetadataListener implements MetadataTask.DownloadListener {
	final Audio289592 outer;
	final AudioItem item;

	Audio289592MetadataListener(Audio289592 audio, AudioItem audioitem) {
		this.outer = audio;
		this.item = audioitem;

	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		Audio289592.showTrackInfo(outer, item, trackmetadata);

	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the string s in lastHtml; any other code is ignored.
		switch (i) {
		default:
			return;

		case -3:
		case -1:
			outer.lastHtml = s;

		}
	}
}
