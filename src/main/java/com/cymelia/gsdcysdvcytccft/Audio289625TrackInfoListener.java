/*
 * Writes a lookup result and the item's title and description into an Audio289625's track fields,
 * then closes dialog 3 and opens dialog 2, calling the owner's progress, task and advert hooks
 * along the way.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289625TrackInfoListener
implements TrackInfoCallback {
    final Audio289625 audio;
    final AudioItem item;

    Audio289625TrackInfoListener(Audio289625 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.startUatProgressBar();
        this.audio.trackTitle = this.item.title;
        // With no result, artist, album and genre are set to empty strings; trackComment is
        // blanked in every case.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackGenre = trackInfo.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        this.audio.trackComment = "";
        this.audio.trackDescription = this.item.description;
        this.audio.queueUiTask();
        this.audio.trackInfoShown = true;
        this.audio.showAdvert();
        this.audio.showDialog(2);
    }
}
