/*
 * Passes loaded metadata, together with its item, to showTrackInfo. On error code -1 or -3 it
 * stores the message in lastBadHtml; -2, -4 and every other code do nothing.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioItemListener
  implements MetadataTask.DownloadListener
{
  AudioItemListener(Audio289619 paramAudio289619, AudioItem paramAudioItem) {
    this.audio = paramAudio289619;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata) {
    this.audio.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    switch (paramInt) {
    case -1:
    case -3:
      this.audio.lastBadHtml = paramString;
    case -2:
    case -4:
    }
  }

  final Audio289619 audio;
  final AudioItem item;
}
