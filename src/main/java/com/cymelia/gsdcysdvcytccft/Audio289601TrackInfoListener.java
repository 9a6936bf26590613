/*
 * Copies a track info result for one playlist item into the outer activity's track info fields,
 * then shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289601TrackInfoListener implements TrackInfoCallback {
  final Audio289601 outer;
  final AudioItem item;

  Audio289601TrackInfoListener(Audio289601 param1Audio289601, AudioItem paramAudioItem) {
    this.outer = param1Audio289601;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the fields set below.
    this.outer.removeDialog(3);
    this.outer.trackInfoTitle = this.item.title;
    // A null result counts as no info: artist, album and year become empty strings, while the
    // title and description still come from the item.
    if (paramTrackInfo != null) {
      this.outer.trackInfoArtist = paramTrackInfo.artist;
      this.outer.trackInfoAlbum = paramTrackInfo.album;
      this.outer.trackInfoYear = paramTrackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    // The Shoutcast field is cleared for every result, so no value from an earlier track remains.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
