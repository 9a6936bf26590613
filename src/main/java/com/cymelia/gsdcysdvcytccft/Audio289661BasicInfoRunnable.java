package com.cymelia.gsdcysdvcytccft;

final class Audio289661BasicInfoRunnable
    implements Runnable {

    final Audio289661 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This sets the same fields as the no-info case in Audio289661TrackInfoListener.
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        // The description comes from the item, as in Audio289661TrackInfoListener.
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio289661BasicInfoRunnable (Audio289661 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }
}
