/*
 * Fills an Audio289634's info fields from a lookup result, with title and description from the
 * item, and switches from dialog 3 to dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289634TrackInfoListener
  implements TrackInfoCallback
{
  final Audio289634 outer;
  final AudioItem item;

  Audio289634TrackInfoListener(Audio289634 activity, AudioItem audioItem)
  {
    outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.infoTitle = this.item.title;
    // With no result, artist, album and genre are set empty; this owner tracks genre rather than
    // year.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.showTrackInfo = true;
    this.outer.showDialog(2);
  }
}
