package com.cymelia.gsdcysdvcytccft;

final class Audio289669BasicInfoRunnable implements Runnable {
	final Audio289669 outer;
	final AudioItem item;	
	Audio289669BasicInfoRunnable(final Audio289669 a, final AudioItem item) {
		outer = a;
		this.item = item;
	}
	/**
	 * Shows the tag info dialog for the item with empty track details.
	 */
	@Override
	public final void run() {
		// Same result as TrackInfoDialogCallback with null track info.
		outer.removeDialog(3);
		outer.hideProgress();
		outer.tagTitle = item.title;
			outer.tagArtist = "";
			outer.tagAlbum = "";
			outer.tagYear = "";
		outer.tagComment = "";
		outer.tagUrl = item.url;
		outer.updateTagFields();
		outer.showingTagInfo = true;
		outer.updateTrackViews();
		outer.showDialog(2);
	}
}
