package com.cymelia.gsdcysdvcytccft;

// Callback for when track info has been retrieved
final class Audio289641$16 implements MetadataTask.DownloadListener {
	final Audio289641 owner;
	final AudioItem val$track;
	
	Audio289641$16(Audio289641 audio, AudioItem audioitem) {
		owner = audio;
		val$track = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata data) {
		owner.showTrackInfo(val$track, data);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the failure text in lastBadHtml. Other codes are ignored.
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
