/*
 * Shows the info dialog for one item using only its title and description: it removes dialog 3,
 * fills the audio's track-info fields, sets showingTrackInfo and then opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289598BasicInfoRunnable implements Runnable
{
    final Audio289598 audio;
    final AudioItem item;

    Audio289598BasicInfoRunnable(final Audio289598 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // This fills the same fields as Audio289598TrackInfoListener with no track info.
        this.audio.trackInfoTitle = this.item.title;
        // Empty strings overwrite any artist, album, year or shoutcast values left on audio from
        // an earlier item.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
