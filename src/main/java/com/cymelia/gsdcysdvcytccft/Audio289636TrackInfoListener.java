/*
 * Copies a lookup result for one item into an Audio289636's track-info fields, then closes dialog
 * 3 and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289636TrackInfoListener implements TrackInfoCallback {
   final Audio289636 activity;
   final AudioItem item;

   Audio289636TrackInfoListener(Audio289636 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTitle = this.item.title;
      // A null result empties artist, album and year; title, description and the blank stream
      // field are set either way, so the dialog always opens.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
