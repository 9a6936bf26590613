/*
 * Fills the outer activity's track-info fields from the captured item alone, blanking artist,
 * album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289646BasicInfoRunnable
  implements Runnable
{
final Audio289646 outer; final AudioItem item;

Audio289646BasicInfoRunnable(Audio289646 audio, AudioItem audioItem)
  {
  this.outer = audio;
    this.item = audioItem;
  }

  /**
   * Sets the same fields as the null case in Audio289646TrackInfoListener.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    // Dialog 2 is shown last, after every field and the flag are set.
    this.outer.showDialog(2);
  }
}
