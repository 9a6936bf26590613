package com.cymelia.gsdcysdvcytccft;

final class Audio289662$18 implements Runnable {
  final Audio289662 this$0;
  final AudioItem val$a;

  Audio289662$18(Audio289662 audio289662, AudioItem audioItem) {
    this.this$0 = audio289662;
    this.val$a = audioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio289662.hideRefreshAction(this.this$0);
    Audio289662.updateTrackInfoViews(this.this$0);
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    Audio289662.refreshTrackInfoFields(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
