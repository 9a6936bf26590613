/*
 * Relays MetadataTask results for one item to Audio289646, where loaded metadata goes to
 * showTrackInfo together with that item.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289646MetadataListener implements MetadataTask.DownloadListener {
    final Audio289646 outer;
    final AudioItem item;

    Audio289646MetadataListener(Audio289646 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }  // Audio289646MetadataListener

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
		switch(code)
		{
		case -3:
		case -1:
			outer.lastBadHtml = message;
			break;
		}
	} //onDownloadError

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
            this.outer.showTrackInfo(this.item, metadata);
    }  // onDownloadComplete
}
