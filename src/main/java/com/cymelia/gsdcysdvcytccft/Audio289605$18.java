package com.cymelia.gsdcysdvcytccft;

final class Audio289605$18
  implements Runnable
{
  final Audio289605 activity;
  final AudioItem item;
  
  Audio289605$18(Audio289605 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio289605.access$5100(this.activity);
    Audio289605.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audio289605.access$4900(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
