/*
 * Fills the owning Audio289675's track info fields from one AudioItem and a lookup result, then
 * shows dialog 2 after closing dialog 3. Shoutcast is always blanked, and the description always
 * comes from the item.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289675TrackInfoListener
  implements TrackInfoCallback
{
  private final Audio289675 owner;
  private final AudioItem item;
  
  Audio289675TrackInfoListener(Audio289675 param, AudioItem paramAudioItem)
  {
    this.owner = param;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTitle = this.item.title;
    // When the result is null, artist, album and year become empty strings rather than keeping
    // earlier values.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
