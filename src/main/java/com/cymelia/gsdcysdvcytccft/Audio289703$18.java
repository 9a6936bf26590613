package com.cymelia.gsdcysdvcytccft;

final class Audio289703$18
implements Runnable {
    final AudioItem val$item;
    final Audio289703 this$0;

    Audio289703$18(Audio289703 audio289703, AudioItem audioItem) {
        this.this$0 = audio289703;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no lookup result is available. The dialog shows the item's title and
        // description, and every other field is blank.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.populateTrackInfo();
        // The flag is set before showDialog, matching the path that has track info.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
