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
		// Same result as TrackInfoDialogCallback with null track info, except that the track views
		// are updated before showingTagInfo is set.
		outer.removeDialog(3);
		outer.hideProgress();
		outer.updateTrackViews();
		outer.tagTitle = item.title;
			outer.tagArtist = "";
			outer.tagAlbum = "";
			outer.tagYear = "";
		outer.tagComment = "";
		outer.tagUrl = item.url;
		outer.updateTagFields();
		outer.showingTagInfo = true;
		outer.showDialog(2);
	}
}
