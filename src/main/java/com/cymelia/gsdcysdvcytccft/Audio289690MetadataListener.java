/*
 * Forwards MetadataTask results for one AudioItem to showTrackInfoDialog; on error codes -3 or -1
 * it stores the html argument in lastBadHtml, and other codes are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289690MetadataListener implements MetadataTask.DownloadListener {

	final Audio289690 audio;
	final AudioItem item;
	
	Audio289690MetadataListener(Audio289690 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfoDialog(item, metadata);
	}

    @Override
    public final void onError(final String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
