/*
 * Shows dialog 2 on an Audio289625 using only the item's title and description, with artist,
 * album, genre and comment set to empty strings.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289625BasicInfoRunnable
implements Runnable {
    final Audio289625 audio;
    final AudioItem item;

    Audio289625BasicInfoRunnable(Audio289625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.startUatProgressBar();
        this.audio.showAdvert();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        // queueUiTask runs after all track fields are assigned and before trackInfoShown is set.
        this.audio.queueUiTask();
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
