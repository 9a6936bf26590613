/*
 * Passes the outcome of a metadata download for one AudioItem back to an Audio289613. Loaded
 * metadata goes to showTrackInfo, and status text is stored for error codes -3 and -1.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289613MetadataListener implements MetadataTask.DownloadListener
{
	final Audio289613 activity;
	final AudioItem item;
	
	Audio289613MetadataListener(final Audio289613 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override public void onMetadataLoaded(final TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override public void onError(final String status, int code)
	{
		switch (code)
		{
		// only these codes keep the status text
		case -3:
		case -1:
			{
				activity.lastStatusHtml = status;
			}
			break;
		// Every other code leaves lastStatusHtml holding its earlier value.
		default:
			break;
		}
	}
}
