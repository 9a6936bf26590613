package com.cymelia.gsdcysdvcytccft;

/**
 * Shows the info dialog with only the item's title and description, leaving the other fields
 * empty.
 */
final class Audio289623$18 implements Runnable {

    final Audio289623 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio289623$18(Audio289623 audio289623, AudioItem audioitem) {
        this$0 = audio289623;
        val$audioItem = audioitem;
    }
}
