package com.cymelia.gsdcysdvcytccft;

final class Audio289617$18 implements Runnable {
    final Audio289617 this$0;
    final AudioItem val$a;
    
    Audio289617$18(final Audio289617 audio, final AudioItem item) {
        this$0 = audio;
        val$a = item;
    }
    
    @Override
    public final void run() {
        // Shows dialog 2 as TrackInfoCallback does for a null result: only the title and
        // description are filled, and the other fields are empty.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
