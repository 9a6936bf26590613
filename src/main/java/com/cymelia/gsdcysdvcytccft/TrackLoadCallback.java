/*
 * Passes one audio item's metadata-download result to its owner: loaded metadata goes to
 * showTrackInfo, and error codes -3 or -1 store the failing url on the owner.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackLoadCallback implements MetadataTask.DownloadListener
{
	final Audio289666 owner;
	final AudioItem item;

	TrackLoadCallback(Audio289666 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.owner.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		switch (errorCode) {
			case -3:
			case -1: {

				// remember the url that failed
				owner.lastFailedUrl = url;
				break;
			}
			// Any other error code leaves lastFailedUrl unchanged.
			default:
				break;
		}
	}

}
