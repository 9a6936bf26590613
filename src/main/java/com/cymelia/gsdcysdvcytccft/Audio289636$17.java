package com.cymelia.gsdcysdvcytccft;

final class Audio289636$17 implements TrackInfoCallback {
   final Audio289636 activity;
   final AudioItem item;

   Audio289636$17(Audio289636 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown with the new fields.
      this.activity.removeDialog(3);
      Audio289636.clearTrackInfo(this.activity);
      this.activity.infoTitle = this.item.title;
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoExtra = "";
      this.activity.infoLocation = this.item.path;
      Audio289636.refreshTrackFields(this.activity);
      // The flag is set only after the fields have been refreshed.
      this.activity.trackInfoReady = true;
      Audio289636.resetPlayback(this.activity);
      this.activity.showDialog(2);
   }
}
