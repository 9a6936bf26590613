package com.cymelia.gsdcysdvcytccft;

final class Audio289634$17
  implements TrackInfoCallback
{
  final Audio289634 this$0;
  final AudioItem val$item;

  Audio289634$17(Audio289634 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$item = audioItem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and genre
   * empty rather than null. The title and description always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.showTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
