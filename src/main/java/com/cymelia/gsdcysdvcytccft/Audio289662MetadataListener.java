/*
 * Receives the outcome of a metadata download for one item. On success, the item and its metadata
 * go to Audio289662.showTrackInfo. An error closes no dialog and shows nothing; at most it records
 * its text.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289662MetadataListener implements MetadataTask.DownloadListener {
  final Audio289662 outer;
  final AudioItem a;

  Audio289662MetadataListener(Audio289662 audio289662, AudioItem audioItem) {
    this.outer = audio289662;
    this.a = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    Audio289662.showTrackInfo(this.outer, this.a, trackMetadata);
  }

  @Override
  public final void onError(String error, int responseCode) {
    // Codes -3 and -1 keep the error text in lastBadHtml. Other codes are ignored.
    switch (responseCode) {
      case -3:
      case -1:
        this.outer.lastBadHtml = error;
        break;
      default:
        break;
    }
  }
}
