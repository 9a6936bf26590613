/*
 * Copies a TrackInfo result for one AudioItem into the track-info fields of the owning
 * Audio289605, then removes dialog 3 and shows dialog 2. The title and description always come
 * from the item itself.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289605TrackInfoListener
  implements TrackInfoCallback
{
  final Audio289605 activity;
  final AudioItem item;
  
  Audio289605TrackInfoListener(Audio289605 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2. Artist, album and year are set to empty strings, so
    // nothing from an earlier track is left in them.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
