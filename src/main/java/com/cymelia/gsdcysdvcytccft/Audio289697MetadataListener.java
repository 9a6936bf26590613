/*
 * Hands the result of a metadata download for one item back to its owner. A loaded result goes to
 * showTrackInfoDialog with that item, and codes -1 and -3 store their message in lastBadHtml.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289697MetadataListener implements MetadataTask.DownloadListener {
	final Audio289697 owner;
	final AudioItem item;

	Audio289697MetadataListener(Audio289697 a, AudioItem item) {
	    owner = a;
	    this.item = item;
	}
	  
	@Override
	public final void onMetadataLoaded(TrackMetadata md) {
	    owner.showTrackInfoDialog(item, md);
	}

	@Override
	public final void onError(String message, int code) {
	    // Only codes -1 and -3 store the message in lastErrorPage; other codes are ignored.
	    switch (code) {
	    case -1:
	    case -3:
	        owner.lastBadHtml = message;
	        break;
	    default:
	        break;
	    }
	}
	  
}
