/*
 * Runnable that closes dialog 3 on an Audio289631 and opens dialog 2 with just the item's title
 * and source, the other info fields blanked.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289631BasicInfoRunnable implements Runnable {
    final Audio289631 audio;
    final AudioItem item;

    Audio289631BasicInfoRunnable(Audio289631 audio289631, AudioItem audioItem) {
        this.audio = audio289631;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        // This owner shows the item's source, not a description.
        this.audio.infoSource = this.item.source;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
