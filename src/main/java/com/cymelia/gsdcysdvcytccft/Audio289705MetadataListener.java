/*
 * Callback for one item's metadata download on Audio289705: a result goes with the item to
 * showStreamInfo, and error text is kept for two codes.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289705MetadataListener implements MetadataTask.DownloadListener {
	final Audio289705 audio;
	final AudioItem item;

	Audio289705MetadataListener(Audio289705 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackMetadata metadata) {
		audio.showStreamInfo(item, metadata);
	}

	@Override
	public void onError(String html, int resultCode) {
		// Only -3 and -1 store the text in lastBadHtml; any other code does nothing.
		switch (resultCode) {
		case -3:
		case -1: {
			audio.lastBadHtml = html;
			break;
		}
		default:
			;
		}
	}
}
