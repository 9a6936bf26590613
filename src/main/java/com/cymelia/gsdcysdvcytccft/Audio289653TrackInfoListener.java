/*
 * Receives the result of a track-info lookup and copies it into the owner's track-info fields. The
 * title and description always come from the AudioItem and the artist, album and year from the
 * result. It then removes dialog 3 and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289653TrackInfoListener implements TrackInfoCallback {

	Audio289653TrackInfoListener(Audio289653 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio289653 audio;
	final AudioItem item;

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year are then set to empty
        // strings, so nothing left over from an earlier track is shown.
        if (null != trackInfo) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
