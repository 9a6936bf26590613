/*
 * Shows the track info dialog for one item from the item alone: it removes dialog 3, keeps the
 * item's title and description, and blanks artist, album, year and shoutcast.
 */
package com.cymelia.gsdcysdvcytccft;

final class ShowTrackInfoTask
implements Runnable {
    final Audio289595 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio289595 activity, AudioItem browserItem) {
        this.audio = activity;
        this.item = browserItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearDroppedFrames();
        this.audio.showTextTransition();
        // Each field is assigned, even to an empty string, so nothing carries over from the
        // previous track.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.adjustTrackInfoFont();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
