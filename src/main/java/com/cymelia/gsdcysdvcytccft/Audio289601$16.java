package com.cymelia.gsdcysdvcytccft;

final class Audio289601$16 implements MetadataTask.DownloadListener {
  final Audio289601 this$0;

  final AudioItem val$item;

  Audio289601$16(Audio289601 audio289601, AudioItem audioItem) {
    this.this$0 = audio289601;
    this.val$item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    // Hands the loaded metadata back together with the item this callback was created for.
    this.this$0.showTrackInfo(this.val$item, trackMetadata);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Only response codes -3 and -1 keep the returned HTML in lastBadHtml. Every other error is
    // ignored.
    switch (responseCode) {
       case -3:
       case -1:
          this.this$0.lastBadHtml = html;
          break;
       default:
          break;
    }
  }
}
