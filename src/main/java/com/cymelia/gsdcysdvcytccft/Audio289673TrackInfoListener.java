/*
 * Loads a track info lookup result for one AudioItem into the owning Audio289673. After closing
 * dialog 3 and calling cancelInfoRequest, it sets the info fields from the item and the result. It
 * then runs setupInfoDialog, sets showingTrackInfo, calls restoreViews and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

	final class Audio289673TrackInfoListener implements TrackInfoCallback {
		private final AudioItem item;
		private final Audio289673 owner;
		
		Audio289673TrackInfoListener(Audio289673 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/*
		 * Fill the track info fields and show the info dialog.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(3);
			Audio289673.cancelInfoRequest(this.owner);
			this.owner.infoTitle = this.item.title;
			// Null info yields blank artist, album and year rather than failing.
			if (info != null) {
				this.owner.infoArtist = info.artist;
				this.owner.infoAlbum = info.album;
				this.owner.infoYear = info.year;
			} else {
				this.owner.infoArtist = ""; //$NON-NLS-1$
				this.owner.infoAlbum = ""; //$NON-NLS-1$
				this.owner.infoYear = ""; //$NON-NLS-1$
			}
			this.owner.infoShoutcast = ""; //$NON-NLS-1$							
			this.owner.infoDescription = this.item.description;											
			Audio289673.setupInfoDialog(this.owner);
			this.owner.showingTrackInfo = true;
			Audio289673.restoreViews(this.owner);
			this.owner.showDialog(2);
		}
	}
