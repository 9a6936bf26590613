/*
 * TrackInfoCallback for Audio289598 that copies the item's title and description and the
 * callback's artist, album and year into the activity's trackInfo fields, then shows dialog 2 in
 * place of dialog 3. Unlike the Audio289592 listener, it neither hides the refresh menu item, nor
 * calls formatTrackInfo, nor refreshes the options menu.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289598TrackInfoListener implements TrackInfoCallback
{
    final Audio289598 audio;
    final AudioItem item;

    Audio289598TrackInfoListener(final Audio289598 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The flag is set before showDialog(2), so it runs with showingTrackInfo true.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
