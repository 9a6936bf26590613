package com.cymelia.gsdcysdvcytccft;

/**
 * Sets the same fields as the track info callback, but artist, album and year are always empty.
 */
final class Audio289601BasicInfoRunnable implements Runnable {
  final Audio289601 outer;
  final AudioItem item;

  Audio289601BasicInfoRunnable(Audio289601 param1Audio289601, AudioItem paramAudioItem) {
    this.outer = param1Audio289601;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
