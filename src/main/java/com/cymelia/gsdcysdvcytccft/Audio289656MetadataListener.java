/*
 * Bridges a MetadataTask to Audio289656. Loaded metadata goes with the AudioItem to the owner's
 * showTrackInfo. Errors with status -3 or -1 store their message in metadataMessage, and other
 * statuses are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289656MetadataListener implements MetadataTask.DownloadListener {
   final Audio289656 owner;
   final AudioItem item;

   Audio289656MetadataListener(Audio289656 audio289656, AudioItem audioItem) {
      this.owner = audio289656;
      this.item = audioItem;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String message, int status) {
      // Any status other than -3 or -1 leaves metadataMessage unchanged.
      switch(status) {
      case -3:
      case -1:
         this.owner.metadataMessage = message;
         break;
      default:
         break;
      }

   }
}
