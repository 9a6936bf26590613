/*
 * Relays MetadataTask results for one item to Audio289648: loaded metadata goes to
 * onTrackMetadataLoaded, and codes -3 and -1 store the error text in lastBadHtml; other codes are
 * ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289648MetadataListener implements MetadataTask.DownloadListener {
	final Audio289648 audio;
	final AudioItem item;
	
	Audio289648MetadataListener(Audio289648 audioActivity, AudioItem audioItem) {
		audio = audioActivity; item = audioItem;
	}
	
	@Override public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.onTrackMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			audio.lastBadHtml = badHtml;
		}
	}
}
