package com.cymelia.gsdcysdvcytccft;

final class Audio289664TrackInfoListener
    implements TrackInfoCallback
{

    Audio289664TrackInfoListener(Audio289664 audio289664, AudioItem audioItem)
    {
		this.outer = audio289664;
		item = audioItem;
    }

	final Audio289664 outer;
	final AudioItem item;

    /**
     * A null trackInfo leaves artist, album and year blank, and shoutcast is always cleared.
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
