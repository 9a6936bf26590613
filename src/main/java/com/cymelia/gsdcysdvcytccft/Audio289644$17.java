package com.cymelia.gsdcysdvcytccft;

final class Audio289644$17 implements TrackInfoCallback {
    final Audio289644 this$0;
    final AudioItem item;

    Audio289644$17(Audio289644 activity, AudioItem item){
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        // Title and description always come from the item. A null trackinfo leaves artist, album
        // and year as empty strings.
        this$0.trackTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The shoutcast field is always cleared, whatever trackinfo holds.
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.showingTrackInfo = true;
        // Dialog 3 is removed at the top of this method before dialog 2 is shown.
        this$0.showDialog(2);
    }
}
