/*
 * Fills the audio screen's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then replaces dialog 3 with dialog 2, matching AudioInfoCallback's null-info
 * path.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioInfoDefaultsTask implements Runnable {
    final Audio289660 audio;
    final AudioItem item;

    AudioInfoDefaultsTask(final Audio289660 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
