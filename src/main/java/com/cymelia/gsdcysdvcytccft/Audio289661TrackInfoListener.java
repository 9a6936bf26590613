/*
 * Copies a track-info lookup result into Audio289661's fields, removing dialog 3 first and showing
 * dialog 2 last. The title and description come from the AudioItem, and artist, album and year
 * come from the result.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289661TrackInfoListener
    implements TrackInfoCallback {

    final Audio289661 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // A null result empties artist, album and year but still shows the dialog, giving the same
        // fields as Audio289661BasicInfoRunnable.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio289661TrackInfoListener (Audio289661 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }
}
