package com.cymelia.gsdcysdvcytccft;

final class Audio289644$18 implements Runnable {
    final Audio289644 this$0;
    final AudioItem item;

    Audio289644$18(Audio289644 activity, AudioItem item){
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Does the same as Audio289644$17 with no track info, so artist, album and year stay
        // empty.
        this$0.removeDialog(3);
        // Fields are set before showingTrackInfo and showDialog(2), matching the order in
        // Audio289644$17.
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
