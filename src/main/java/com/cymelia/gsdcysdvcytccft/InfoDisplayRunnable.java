package com.cymelia.gsdcysdvcytccft;

	/**
	 * This shows the info dialog without fetched data, using only the item's own title and
	 * description.
	 */
	final class InfoDisplayRunnable implements Runnable {
		private final AudioItem item;
		private final Audio289673 owner;
		
		InfoDisplayRunnable(Audio289673 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		/*
		 * Show the info dialog with only the title and description of the track.
		 */
		@Override
		public final void run() {
			owner.removeDialog(3);
			Audio289673.cancelInfoRequest(this.owner);
			
				Audio289673.restoreViews(this.owner);
				this.owner.infoTitle = this.item.title;
				// Every fetched field is blanked so values from an earlier track are not shown.
				this.owner.infoArtist = ""; //$NON-NLS-1$
				this.owner.infoAlbum = ""; //$NON-NLS-1$
				this.owner.infoYear = ""; //$NON-NLS-1$
				this.owner.infoShoutcast = ""; //$NON-NLS-1$				
				this.owner.infoDescription = this.item.description;								
				Audio289673.setupInfoDialog(this.owner);
				this.owner.showingTrackInfo = true;
				this.owner.showDialog(2);
			}
	}
