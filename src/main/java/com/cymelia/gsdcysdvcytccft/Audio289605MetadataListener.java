/*
 * Passes the result of a metadata download for one AudioItem back to the owning Audio289605.
 * Loaded metadata goes to showTrackInfo, and error text is kept only for codes -3 and -1.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289605MetadataListener
  implements MetadataTask.DownloadListener
{
  final Audio289605 activity;
  final AudioItem item;
  
  Audio289605MetadataListener(Audio289605 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // With any other code the message is dropped, so lastBadHtml keeps whatever an earlier -3 or
    // -1 error stored.
    switch (code)
    {
    case -3: 
    case -1: 
      this.activity.lastBadHtml = message;
      break;
    default: 
      break;
    }
  }
}
