/*
 * Applies a track info lookup for one AudioItem to the owning Audio289686. It closes dialog 3,
 * calls resetTrackInfo and sets the six track info fields. It then calls refreshTrackViews, marks
 * showingTrackInfo, calls refreshMenu and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289686TrackInfoListener
  implements TrackInfoCallback
{
  final Audio289686 owner;
  final AudioItem audioItem;

  Audio289686TrackInfoListener(Audio289686 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.audioItem.title;
    // Artist, album and year fall back to empty strings when the result is null.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.audioItem.description;
    this.owner.refreshTrackViews();
    this.owner.showingTrackInfo = true;
    this.owner.refreshMenu();
    this.owner.showDialog(2);
  }
}
