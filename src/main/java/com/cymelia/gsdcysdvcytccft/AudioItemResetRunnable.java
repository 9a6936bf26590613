/*
 * Resets the activity's track info to this item's title and description with the other fields
 * empty, then removes dialog 3 and shows dialog 2, the same as AudioItemInfoListener does for a
 * null result.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioItemResetRunnable implements Runnable
{

	final Audio289615 activity;
	final AudioItem item;

	AudioItemResetRunnable(Audio289615 audio289615, AudioItem audioitem)
	{
		activity = audio289615;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
