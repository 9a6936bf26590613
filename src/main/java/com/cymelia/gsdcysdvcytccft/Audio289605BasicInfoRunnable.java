/*
 * Runnable that replaces dialog 3 with dialog 2 on the Audio289605 activity, showing only the
 * item's title and description.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289605BasicInfoRunnable
  implements Runnable
{
  final Audio289605 activity;
  final AudioItem item;
  
  Audio289605BasicInfoRunnable(Audio289605 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTitle = this.item.title;
    // Blanking these fields keeps values from an earlier track out of the dialog.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
