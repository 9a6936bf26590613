package com.cymelia.gsdcysdvcytccft;

final class Audio289634$18
  implements Runnable
{
  final Audio289634 this$0;
  final AudioItem val$item;

  Audio289634$18(Audio289634 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$item = audioItem;
  }

  /**
   * This shows the info dialog without track metadata. Artist, album, genre and comment are blank,
   * and the title and description come from the item.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.showTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
