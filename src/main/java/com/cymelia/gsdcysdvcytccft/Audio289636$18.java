package com.cymelia.gsdcysdvcytccft;

/**
 * Shows dialog 2 with only the title and path. Unlike $17, playback is reset before the fields are
 * filled.
 */
final class Audio289636$18 implements Runnable {
   final Audio289636 activity;
   final AudioItem item;

   Audio289636$18(Audio289636 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio289636.clearTrackInfo(this.activity);
      Audio289636.resetPlayback(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoExtra = "";
      this.activity.infoLocation = this.item.path;
      Audio289636.refreshTrackFields(this.activity);
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
