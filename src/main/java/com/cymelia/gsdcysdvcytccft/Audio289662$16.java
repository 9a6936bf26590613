package com.cymelia.gsdcysdvcytccft;

final class Audio289662$16 implements MetadataTask.DownloadListener {
  final Audio289662 this$0;
  final AudioItem val$a;

  Audio289662$16(Audio289662 audio289662, AudioItem audioItem) {
    this.this$0 = audio289662;
    this.val$a = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    Audio289662.showTrackInfo(this.this$0, this.val$a, trackMetadata);
  }

  @Override
  public final void onError(String error, int responseCode) {
    // Codes -3 and -1 keep the error text in lastBadHtml. Other codes are ignored.
    switch (responseCode) {
      case -3:
      case -1:
        this.this$0.lastBadHtml = error;
        break;
      default:
        break;
    }
  }
}
