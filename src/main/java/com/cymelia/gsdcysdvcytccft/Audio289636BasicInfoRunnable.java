package com.cymelia.gsdcysdvcytccft;

/**
 * Shows dialog 2 with only the title and path. Unlike Audio289636TrackInfoListener, playback is reset before the fields are
 * filled.
 */
final class Audio289636BasicInfoRunnable implements Runnable {
   final Audio289636 activity;
   final AudioItem item;

   Audio289636BasicInfoRunnable(Audio289636 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
