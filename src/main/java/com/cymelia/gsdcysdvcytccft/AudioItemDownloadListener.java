/*
 * Passes metadata fetched for one audio item to the activity, so each callback stays tied to the
 * item it was built for.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Receives the downloaded track metadata of an audio item
 */
final class AudioItemDownloadListener implements MetadataTask.DownloadListener
{
	final Audio289615 activity;
	final AudioItem item;

	AudioItemDownloadListener(Audio289615 audio289615, AudioItem audioitem)
	{
		activity = audio289615;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		activity.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the string; any other code is dropped.
		switch (i)
		{
		case -3:
		case -1:
			activity.lastBadHtml = s;
			break;
		}
	}
}
