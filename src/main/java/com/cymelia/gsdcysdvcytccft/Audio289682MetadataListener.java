/*
 * Hands loaded metadata and its AudioItem to the owning Audio289682's showTrackInfo. On error,
 * codes -1 and -3 store the response text in lastBadHtml, while the default branch does nothing.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289682MetadataListener implements MetadataTask.DownloadListener
{
	private final AudioItem item;
	private final Audio289682 activity;
	Audio289682MetadataListener(Audio289682 activity,
				   AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata md)
	{
		activity.showTrackInfo(item, md);
	}
	@Override
	public final void onError(String html,
							  int errorCode)
	{
		switch (errorCode)
		{
			case -1:
			case -3:
			{
				activity.lastBadHtml = html;
			}
			break;
			default:
			{
			}
			break;
		}
	}
}
