/*
 * Delivers one item's metadata download result: success passes that item and the loaded metadata
 * to the owner's showTrackInfo, and some errors keep their HTML on the owner.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289653MetadataListener implements MetadataTask.DownloadListener {

	Audio289653MetadataListener(Audio289653 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio289653 audio;
	final AudioItem item;

	@Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.audio.showTrackInfo(item, metadata);
    }

	@Override
    public final void onError(String html, final int code) {
        // Codes -3 and -1 keep the failing HTML in audio.lastBadHtml. Any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                // Each matching error replaces any earlier stored HTML.
                this.audio.lastBadHtml = html;
                break;
        }
    }
}
