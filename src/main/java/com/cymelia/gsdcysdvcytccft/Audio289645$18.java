package com.cymelia.gsdcysdvcytccft;

/**
 * Track info fallback that shows dialog 2 with only the item's title and description. Artist,
 * album, year and shoutcast are cleared so values from an earlier item do not remain.
 */
final class Audio289645$18
    implements Runnable {

    final Audio289645    this$0;
    final AudioItem               val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio289645$18(Audio289645 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }
}
