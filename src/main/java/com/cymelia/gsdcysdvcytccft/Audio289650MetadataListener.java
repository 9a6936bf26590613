/*
 * Relays MetadataTask results for one item to Audio289650: loaded metadata goes to showTrackInfo
 * with that item, while error codes -3 and -1 store the text in lastBadHtml and other codes are
 * ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289650MetadataListener implements MetadataTask.DownloadListener {

	final com.cymelia.gsdcysdvcytccft.Audio289650 audio;
	final AudioItem item;
	
	Audio289650MetadataListener(Audio289650 ctx, AudioItem item) {
		audio = ctx;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata track) {
		audio.showTrackInfo(item, track);
	} // onTrackLoaded
	
	@Override
	public final void onError(String html, int rc) {
		switch (rc) {
		case -3:
		case -1:
			// set last bad track
			audio.lastBadHtml = html;
			
			break;
		default:
			break;
		} // switch
	} // onResult
	
} // class Audio289650MetadataListener
