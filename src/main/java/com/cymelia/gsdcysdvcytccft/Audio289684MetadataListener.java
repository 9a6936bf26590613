/*
 * Forwards loaded metadata with its AudioItem to the owner's showTrackInfo. For error codes -3 and
 * -1, the received string is stored in lastErrorUrl, and other codes have no effect.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289684MetadataListener implements MetadataTask.DownloadListener
{
	final Audio289684 outer;
	final AudioItem item;
	Audio289684MetadataListener(Audio289684 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String fileUrl, int error)
	{
		switch (error)
		{
			case -3:
			case -1:
				outer.lastErrorUrl = fileUrl;
				return;
		}
	}
}
