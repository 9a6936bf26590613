/*
 * Copies looked-up track details, plus the held item's title and description, into the audio
 * screen's fields, then replaces dialog 3 with dialog 2, which is shown only after the fields are
 * set.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioInfoCallback implements TrackInfoCallback {
    final Audio289660 audio;
    final AudioItem item;

    AudioInfoCallback(final Audio289660 audio,
                              final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
