/*
 * On success, passes the AudioItem and its loaded metadata to the owning Audio289671's
 * showTrackInfo. On failure, only codes -1 and -3 store the response text in lastBadHtml.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289671MetadataListener implements 
	MetadataTask.DownloadListener {
	
	final Audio289671 outer;
	final AudioItem item;

Audio289671MetadataListener(Audio289671 audio, AudioItem item) {
	outer = audio;
	this.item = item;
}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
	outer.showTrackInfo(this.item, metadata);
}

@Override
public final void onError(String html, int resultCode) {
	// Only these result codes keep the response text
	switch (resultCode) {
	case -1:
	case -3:
		outer.lastBadHtml = html;
	}
}
}
