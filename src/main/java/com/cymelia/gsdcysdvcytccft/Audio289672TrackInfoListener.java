/*
 * Applies a track info lookup to the owning Audio289672. It closes dialog 3 and clears the
 * previous info through a static helper. It then fills the title, artist, album, year, shoutcast
 * and description fields, refreshes the views, marks info as showing and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289672TrackInfoListener
  implements TrackInfoCallback
{
  final Audio289672 owner;
  final AudioItem item;
  
  Audio289672TrackInfoListener(Audio289672 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio289672.clearPreviousTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null lookup result leaves artist, album and year as empty strings.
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
    this.owner.trackInfoDescription = this.item.description;
    Audio289672.refreshTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    Audio289672.prepareTrackInfo(this.owner);
    this.owner.showDialog(2);
  }
}
