package com.cymelia.gsdcysdvcytccft;

final class Audio289661$18
    implements Runnable {

    final Audio289661 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This sets the same fields as the no-info case in $17, but here access$5300 runs before
        // the fields are filled.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        // The description comes from the item, as in $17.
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio289661$18 (Audio289661 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }
}
