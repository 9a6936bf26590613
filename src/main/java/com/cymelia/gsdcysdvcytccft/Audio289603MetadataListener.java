package com.cymelia.gsdcysdvcytccft;

/*
 * Receives the result of a metadata download for an audio item.
 */
final class Audio289603MetadataListener implements MetadataTask.DownloadListener
{
	final Audio289603 owner;
	final AudioItem item;
	
	Audio289603MetadataListener(Audio289603 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
	
	
	/**
	 * This method is called when the data download finishes.
	 * 
	 * @param metadata  The fetched TrackMetadata
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
    {
		// The download result is passed to the owner together with the item it was started for.
		owner.showTrackInfo(item, metadata);
    }
	
	/**
	 * This method is called when the data download encounters an error.
	 * 
	 * @param html
	 * @param errorType
	 */
	@Override
	public final void onError(String html, int errorType)
	{
		// Only error types -3 and -1 keep the HTML. Every other type is ignored.
		switch (errorType)
        {
        case -3:
    	case -1:	
    		// Only the most recent failing response is kept; each matching error overwrites it.
    		owner.lastBadHtml = html;
    		break;
        default:
               break;
        }	
	}
}
