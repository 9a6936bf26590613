/*
 * Fallback used when an item has no track info: it closes dialog 3, resets the owner's track
 * fields, fills only the title and description from the item, then shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289686BasicInfoRunnable
  implements Runnable
{
  final Audio289686 owner;
  final AudioItem audioItem;

  Audio289686BasicInfoRunnable(Audio289686 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.refreshMenu();
    this.owner.trackInfoTitle = this.audioItem.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.audioItem.description;
    // Views are refreshed only after every field is assigned, so they never show a half-filled
    // state.
    this.owner.refreshTrackViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
