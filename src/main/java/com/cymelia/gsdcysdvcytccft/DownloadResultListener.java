package com.cymelia.gsdcysdvcytccft;

final class DownloadResultListener implements MetadataTask.DownloadListener
{
	// The parent Audio289627 activity.
	final Audio289627 owner;
	
	// The AudioItem for which this listener is waiting.
	final AudioItem item;
	
	DownloadResultListener(Audio289627 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String info, int message)
	{
		// Only codes -3 and -1 store their text as the owner's lastInfoHtml; every other code is
		// dropped.
		switch (message)
		{
		case -3:
		case -1:
			owner.lastInfoHtml = info;
			break;
		default:
			// unhandled, ignore
		}
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// Hands the item together with its metadata to the owner.
		owner.showTrackInfo(item, metadata);
	}
}
