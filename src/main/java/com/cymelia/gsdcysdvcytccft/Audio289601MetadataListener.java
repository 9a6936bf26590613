/*
 * Receives the result of a MetadataTask for one AudioItem. A successful load passes the item and
 * its metadata to the activity's showTrackInfo. An error records the returned html in the
 * activity's lastBadHtml only for response codes -3 and -1.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289601MetadataListener implements MetadataTask.DownloadListener {
  final Audio289601 outer;

  final AudioItem item;

  Audio289601MetadataListener(Audio289601 audio289601, AudioItem audioItem) {
    this.outer = audio289601;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    this.outer.showTrackInfo(this.item, trackMetadata);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Only codes -3 and -1 are remembered; every other failure code leaves lastBadHtml as it was
    // and shows nothing.
    switch (responseCode) {
       case -3:
       case -1:
          this.outer.lastBadHtml = html;
          break;
       default:
          break;
    }
  }
}
