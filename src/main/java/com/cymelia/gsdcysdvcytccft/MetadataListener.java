package com.cymelia.gsdcysdvcytccft;

	/**
	 * This passes downloaded metadata for one AudioItem to Audio289673.handleMetadata together
	 * with its owner.
	 */
	final class MetadataListener implements MetadataTask.DownloadListener {
		
		private final AudioItem item;
		private final Audio289673 owner;
		
		MetadataListener(Audio289673 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			Audio289673.handleMetadata(this.owner, this.item, metadata);

		}

		/*
		 * The download of the track metadata has been cancelled for some reason.
		 * For reasons -3 and -1 the received HTML is kept.
		 */
		@Override
		public final void onError(String html, int cancelReason) {
			// For reasons -3 and -1 the HTML is kept in owner.lastBadHtml. Any other reason leaves
			// the earlier value in place.
			switch (cancelReason) {
			case -3:
			case -1:
				this.owner.lastBadHtml = html;
				break;
			default:
				break;
			}
		}
	}
