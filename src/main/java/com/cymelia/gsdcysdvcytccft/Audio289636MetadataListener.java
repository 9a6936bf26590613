/*
 * Listener for one Audio289636 item's metadata download; a loaded result is handed with the item
 * to showTrackInfo.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289636MetadataListener implements MetadataTask.DownloadListener {
   final Audio289636 activity;
   final AudioItem item;

   Audio289636MetadataListener(Audio289636 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String message, int code) {
      // only the messages of these status codes are kept
      switch(code) {
      case -3:
      case -1:
         // The message lands in lastBadHtml; with no break, control then falls into the empty
         // default.
         this.activity.lastBadHtml = message;
      default:
      }
   }
}
