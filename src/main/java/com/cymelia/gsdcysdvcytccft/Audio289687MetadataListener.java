/*
 * Forwards MetadataTask results for one AudioItem to showTrackInfo; on error codes -3 or -1 it
 * stores the url in lastBadHtml, and other codes are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289687MetadataListener implements MetadataTask.DownloadListener {
	final Audio289687 parent;
	final AudioItem item;
	
	Audio289687MetadataListener(Audio289687 audio287997, AudioItem audioitem) {
		parent = audio287997;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		parent.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int reason)
	{
		switch (reason)
		{
			case -3:
			case -1:
				parent.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
