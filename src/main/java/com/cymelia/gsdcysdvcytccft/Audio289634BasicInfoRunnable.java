/*
 * Runnable that closes dialog 3 of an Audio289634 and opens dialog 2 with only the item's title
 * and description; artist, album, genre and comment are emptied.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289634BasicInfoRunnable
  implements Runnable
{
  final Audio289634 outer;
  final AudioItem item;

  Audio289634BasicInfoRunnable(Audio289634 activity, AudioItem audioItem)
  {
    outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.showTrackInfo = true;
    this.outer.showDialog(2);
  }
}
