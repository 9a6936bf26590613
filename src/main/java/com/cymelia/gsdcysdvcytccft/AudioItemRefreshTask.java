/*
 * Shows track info built only from the item's title and description, with the other fields blank,
 * then swaps dialog 3 for dialog 2. This matches AudioItemInfoCallback's path for a null
 * TrackInfo.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioItemRefreshTask
  implements Runnable
{
  AudioItemRefreshTask(Audio289619 paramAudio289619, AudioItem paramAudioItem)
  {
    this.audio = paramAudio289619;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }

  final Audio289619 audio;
  final AudioItem item;
}
