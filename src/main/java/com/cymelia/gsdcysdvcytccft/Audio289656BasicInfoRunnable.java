/*
 * Fills the owner's info fields from the item alone, then swaps dialog 3 for dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Shows only the item's title and location. Artist, album, genre and comment are blanked.
 */
final class Audio289656BasicInfoRunnable implements Runnable {
   final Audio289656 owner;
   final AudioItem item;

   Audio289656BasicInfoRunnable(Audio289656 audio289656, AudioItem audioItem) {
      this.owner = audio289656;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoLocation = this.item.location;
      // The flag is set before showDialog(2), so it already holds true while the dialog is built
      // and prepared.
      this.owner.trackInfoReady = true;
      this.owner.showDialog(2);
   }
}
