package com.cymelia.gsdcysdvcytccft;

final class Audio289601$17 implements TrackInfoCallback {
  final Audio289601 this$0;
  final AudioItem val$item;

  Audio289601$17(Audio289601 param1Audio289601, AudioItem paramAudioItem) {
    this.this$0 = param1Audio289601;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the fields set below.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
