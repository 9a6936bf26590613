/*
 * Copies a lookup result into an Audio289631's info fields, taking title and source from the item,
 * then swaps dialog 3 for dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289631TrackInfoListener implements TrackInfoCallback {
    final Audio289631 audio;
    final AudioItem item;

    Audio289631TrackInfoListener(Audio289631 audio289631, AudioItem audioItem) {
        this.audio = audio289631;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTitle = this.item.title;
        // Null result: artist, album and year become empty strings so the dialog opens with title
        // and source only.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoSource = this.item.source;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
