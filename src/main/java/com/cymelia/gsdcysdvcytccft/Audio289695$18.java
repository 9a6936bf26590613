package com.cymelia.gsdcysdvcytccft;

final class Audio289695$18 implements Runnable {
	final Audio289695 owner;
	final AudioItem item;

	Audio289695$18(Audio289695 audio289695, AudioItem audioitem) {
		owner = audio289695;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio289695.access$5100(owner);
		Audio289695.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio289695.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}
}
