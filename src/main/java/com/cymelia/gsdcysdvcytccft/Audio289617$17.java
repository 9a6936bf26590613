package com.cymelia.gsdcysdvcytccft;

final class Audio289617$17 implements TrackInfoCallback {
    final Audio289617 this$0;
    final AudioItem val$a;
    
    Audio289617$17(final Audio289617 audio, final AudioItem item) {
        this$0 = audio;
        val$a = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$a.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
