package com.cymelia.gsdcysdvcytccft;

/**
 * Shows dialog 2 using only the item's own title and description. All other fields are blanked.
 */
final class Audio289672$18
  implements Runnable
{
  final Audio289672 this$0;
  final AudioItem item;
  
  Audio289672$18(Audio289672 owner, AudioItem item)
  {
    this.this$0 = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio289672.clearPreviousTrackInfo(this.this$0);
    // Prepared before the fields are set, unlike the callback path, which prepares after
    // refreshing the views.
    Audio289672.prepareTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audio289672.refreshTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
