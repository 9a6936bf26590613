package com.cymelia.gsdcysdvcytccft;

/**
 * Sets the same fields as the track info callback, but artist, album and year are always empty,
 * and access$5300 runs before the fields are set.
 */
final class Audio289601$18 implements Runnable {
  final Audio289601 this$0;
  final AudioItem val$item;

  Audio289601$18(Audio289601 param1Audio289601, AudioItem paramAudioItem) {
    this.this$0 = param1Audio289601;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
