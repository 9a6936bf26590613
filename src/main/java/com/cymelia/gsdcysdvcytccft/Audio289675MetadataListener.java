/*
 * Forwards a loaded track's metadata, with its AudioItem, to the owner's showTrackInfo. On error,
 * it keeps the response text in lastBadHtml only for codes -3 and -1.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289675MetadataListener implements MetadataTask.DownloadListener
{
	private final Audio289675 owner;
	private final AudioItem item;
	
	Audio289675MetadataListener(Audio289675 param, AudioItem paramAudioItem)
	{
		this.owner = param;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
	{
	    this.owner.showTrackInfo(this.item, paramTrackMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		switch (paramInt)
		{
		// Every other error code leaves the owner untouched.
		default:
			break;
		case -3:
		case -1:
			this.owner.lastBadHtml = paramString;
			return;
		}
	}
}
