package com.cymelia.gsdcysdvcytccft;

/**
 * Fills the owner's info fields from trackInfo, using empty strings when it is null. The comment
 * is always cleared.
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
      this.owner.trackInfoReady = true;
      this.owner.showDialog(2);
   }
}
