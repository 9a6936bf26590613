package com.cymelia.gsdcysdvcytccft;

final class Audio289644BasicInfoRunnable implements Runnable {
    final Audio289644 outer;
    final AudioItem item;

    Audio289644BasicInfoRunnable(Audio289644 activity, AudioItem item){
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Does the same as Audio289644TrackInfoListener with no track info, so artist, album and year stay
        // empty.
        outer.removeDialog(3);
        // Fields are set before showingTrackInfo and showDialog(2), matching the order in
        // Audio289644TrackInfoListener.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
