/*
 * Passes a finished metadata download, paired with the item fixed at construction, to the owner's
 * showTrackInfo, and on some failures keeps the url on the owner.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289647MetadataListener implements MetadataTask.DownloadListener
{
	final Audio289647 owner;
	final AudioItem item;
	
	
	Audio289647MetadataListener(Audio289647 owner, AudioItem item)
	{
        this.owner = owner;
        this.item = item;
    }

	
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// The item is fixed at construction, so a result that arrives late still goes with the
		// item it was started for.
		this.owner.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorType)
	{
		// Only error types -3 and -1 record the failing url. Other errors are ignored.
		switch (errorType)
		{
			case -3:
			case -1:
				this.owner.lastBadHtml = url;
				break;
			default:
				break;
        }
	}
	
}
