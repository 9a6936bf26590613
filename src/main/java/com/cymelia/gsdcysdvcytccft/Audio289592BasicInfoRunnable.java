/*
 * Runnable that fills the track-info fields of an Audio289592 from one AudioItem alone, leaving
 * artist, album, year and shoutcast blank, then swaps dialog 3 for dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289592BasicInfoRunnable implements Runnable {
	final Audio289592 outer;
	final AudioItem item;

	Audio289592BasicInfoRunnable(Audio289592 audio, AudioItem audioitem) {
		this.outer = audio;
		this.item = audioitem;

	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio289592.hideRefreshMenuItem(outer);
		Audio289592.refreshOptionsMenu(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Runs only after every field is set, so the formatting sees this item's values.
		Audio289592.formatTrackInfo(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);

	}
}
