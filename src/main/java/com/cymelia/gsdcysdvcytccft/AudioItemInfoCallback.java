/*
 * Fills Audio289619's track info fields from the AudioItem and the received TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioItemInfoCallback
  implements TrackInfoCallback
{
  AudioItemInfoCallback(Audio289619 paramAudio289619, AudioItem paramAudioItem)
  {
    this.audio = paramAudio289619;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo blanks the artist, album and year, while the title and description still
    // come from the item.
    if (paramTrackInfo != null) {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }

  final Audio289619 audio;
  final AudioItem item;
}
