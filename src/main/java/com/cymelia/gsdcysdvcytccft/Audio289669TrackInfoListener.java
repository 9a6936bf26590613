package com.cymelia.gsdcysdvcytccft;

final class Audio289669TrackInfoListener implements TrackInfoCallback {
	final Audio289669 outer;
	final AudioItem item;
	Audio289669TrackInfoListener(final Audio289669 a, final AudioItem item) {
		outer = a;
		this.item = item;
	}
	
	/**
	 * Fills the tag fields from the given track info, or leaves them empty
	 * when there is none, and shows the tag info dialog.
	 * @param trackInfo Details of the track, may be null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, whether or not track info arrived.
		outer.removeDialog(3);
		outer.hideProgress();
		outer.tagTitle = item.title;
		if (trackInfo != null) {
			outer.tagArtist = trackInfo.artist;
			outer.tagAlbum = trackInfo.album;
			outer.tagYear = trackInfo.year;
		} else {
			// Artist, album and year become empty strings rather than null when there is no track
			// info.
			outer.tagArtist = "";
			outer.tagAlbum = "";
			outer.tagYear = "";
		}
		// The comment field never comes from the track info.
		outer.tagComment = "";
		outer.tagUrl = item.url;
		outer.updateTagFields();
		outer.showingTagInfo = true;
		// The views are refreshed after showingTagInfo is set, so they already see it.
		outer.updateTrackViews();
		outer.showDialog(2);
	}
}
