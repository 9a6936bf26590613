/*
 * Routes a metadata download result for one AudioItem. Success goes to the static
 * Audio289672.showTrackInfo along with the owner and item. Error codes -3 and -1 store the
 * response text in the owner's lastHtml, and other codes are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289672MetadataListener
  implements MetadataTask.DownloadListener
{
  final Audio289672 owner;
  final AudioItem item;
  
  Audio289672MetadataListener(Audio289672 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    Audio289672.showTrackInfo(this.owner, this.item, metadata);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.owner.lastHtml = html;
      break;
    default:
      break;
    }
  }
}
