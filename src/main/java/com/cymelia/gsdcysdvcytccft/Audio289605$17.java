package com.cymelia.gsdcysdvcytccft;

final class Audio289605$17
  implements TrackInfoCallback
{
  final Audio289605 activity;
  final AudioItem item;
  
  Audio289605$17(Audio289605 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio289605.access$5100(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null info leaves artist, album and genre as empty strings, not null.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackGenre = info.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audio289605.access$4900(this.activity);
    // The fields are filled and trackInfoLoaded is set before showDialog(2), so the dialog reads
    // the new values.
    this.activity.trackInfoLoaded = true;
    Audio289605.access$5300(this.activity);
    this.activity.showDialog(2);
  }
}
