/*
 * Shows dialog 2 for an Audio289617 using only the AudioItem's title and description, after dialog
 * 3 is removed.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289617BasicInfoRunnable implements Runnable {
    final Audio289617 outer;
    final AudioItem a;
    
    Audio289617BasicInfoRunnable(final Audio289617 audio, final AudioItem item) {
        outer = audio;
        this.a = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = this.a.title;
        // No TrackInfo is involved here, so artist, album, year and shoutcast are always set to
        // empty strings.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.a.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
