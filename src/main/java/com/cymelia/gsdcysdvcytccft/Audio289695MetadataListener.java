/*
 * Forwards MetadataTask results for one AudioItem to showTrackInfo; on error codes -3 or -1 it
 * records the string argument in lastErrorPage, and other codes are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289695MetadataListener implements MetadataTask.DownloadListener {
	final Audio289695 owner;
	final AudioItem item;

	Audio289695MetadataListener(Audio289695 audio289695, AudioItem audioitem) {
		owner = audio289695;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
			case -3:
			case -1:
				owner.lastErrorPage = s;
				break;
			default:
				break;
		}
	}
}
