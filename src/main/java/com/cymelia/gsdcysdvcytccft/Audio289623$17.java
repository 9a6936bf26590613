package com.cymelia.gsdcysdvcytccft;

/**
 * Fills track info for one item when lookup finishes. A null result blanks artist, album and year
 * instead of keeping a previous item's values.
 */
final class Audio289623$17 implements TrackInfoCallback {

    final Audio289623 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        // Title and description come from the item itself, so they show even when lookup returned
        // nothing.
        this$0.trackInfoTitle = val$audioItem.title;
        if(info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist= "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio289623$17(Audio289623 audio289623, AudioItem audioitem) {
        this$0 = audio289623;
        val$audioItem = audioitem;
    }
}
