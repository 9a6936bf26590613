/*
 * Passes downloaded metadata for the item to the activity's showTrackInfo. On failure it records
 * the failed page URL in lastBadHtml only for fileType -3 or -1 and ignores other codes.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackMetadataDownloadListener implements MetadataTask.DownloadListener {
	final Audio289600 activity;
	final AudioItem item;

	TrackMetadataDownloadListener(Audio289600 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata data) {
		activity.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String failedPageUrl, int fileType) {
		switch (fileType) {
			case -3:
			case -1:
				activity.lastBadHtml = failedPageUrl;
				break;
			default:
				break;
		}
	}
}
