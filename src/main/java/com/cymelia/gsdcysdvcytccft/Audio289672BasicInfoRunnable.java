/*
 * Runnable that clears earlier track info, fills the owner's fields from the item, refreshes the
 * views, and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Shows dialog 2 using only the item's own title and description. All other fields are blanked.
 */
final class Audio289672BasicInfoRunnable
  implements Runnable
{
  final Audio289672 outer;
  final AudioItem item;
  
  Audio289672BasicInfoRunnable(Audio289672 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio289672.clearPreviousTrackInfo(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Runs after all six fields are written, so any field it reads holds this item's value.
    Audio289672.refreshTrackInfoViews(this.outer);
    this.outer.showingTrackInfo = true;
    Audio289672.prepareTrackInfo(this.outer);
    this.outer.showDialog(2);
  }
}
