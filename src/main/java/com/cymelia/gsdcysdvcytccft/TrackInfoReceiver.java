package com.cymelia.gsdcysdvcytccft;

/**
 * Fills the owner's info fields from trackInfo, using empty strings when it is null. The comment
 * is always cleared. Unlike ShowTrackInfoRunnable, access$5300 runs after the fields are filled.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
   final Audio289656 owner;
   final AudioItem item;

   TrackInfoReceiver(Audio289656 audio289656, AudioItem audioItem) {
      this.owner = audio289656;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      Audio289656.access$5100(this.owner);
      this.owner.infoTitle = this.item.title;
      if (trackInfo != null) {
         this.owner.infoArtist = trackInfo.artist;
         this.owner.infoAlbum = trackInfo.album;
         this.owner.infoGenre = trackInfo.genre;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoGenre = "";
      }

      this.owner.infoComment = "";
      this.owner.infoLocation = this.item.location;
      Audio289656.access$4900(this.owner);
      this.owner.trackInfoReady = true;
      Audio289656.access$5300(this.owner);
      this.owner.showDialog(2);
   }
}
