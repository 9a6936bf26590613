/*
 * TrackInfoCallback that removes dialog 3, hides the refresh menu item, and copies the item's
 * title and description plus the callback's artist, album and year into Audio289592. It then
 * formats them, refreshes the options menu and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289592TrackInfoListener implements TrackInfoCallback {
	final Audio289592 outer;
	final AudioItem item;

	Audio289592TrackInfoListener(Audio289592 audio, AudioItem audioitem) {
		this.outer = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio289592.hideRefreshMenuItem(outer);
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blank.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio289592.formatTrackInfo(outer);
		outer.showingTrackInfo = true;
		Audio289592.refreshOptionsMenu(outer);
		outer.showDialog(2);
	}
}
