package com.cymelia.gsdcysdvcytccft;

final class Audio289671$18 implements 
	Runnable {
	
	final Audio289671 outer;
	final AudioItem val$item;

Audio289671$18(Audio289671 audio, AudioItem item) {
	outer = audio;
	val$item = item;
}

@Override
public final void run() {
	// Same outcome as Audio289671$17 with a null trackInfo, except access$5300 runs before the
	// fields are set.
	outer.removeDialog(3);
	outer.trackInfoTitle = val$item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = val$item.description;
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}
}
