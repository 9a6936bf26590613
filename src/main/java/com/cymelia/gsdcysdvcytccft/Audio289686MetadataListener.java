/*
 * Sends loaded metadata and its AudioItem to the owning Audio289686's showTrackInfo. An error
 * stores the response in lastBadHtml only for codes -3 and -1, and all other codes are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289686MetadataListener
  implements MetadataTask.DownloadListener
{
  final Audio289686 owner;
  final AudioItem audioItem;

  Audio289686MetadataListener(Audio289686 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.owner.showTrackInfo(this.audioItem, metadata);
  }

  @Override
  public final void onError(String response, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.owner.lastBadHtml = response;
      break;
    default:
      break;
    }
  }
}
