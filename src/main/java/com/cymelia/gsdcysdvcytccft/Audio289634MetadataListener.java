/*
 * Listener for a metadata download about one Audio289634 item: results go to showTrackInfo
 * together with the item.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289634MetadataListener
  implements MetadataTask.DownloadListener
{
  final Audio289634 outer;
  final AudioItem item;

  Audio289634MetadataListener(Audio289634 activity, AudioItem audioItem)
  {
    outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only -3 and -1 keep the message, in lastErrorMessage; other codes are dropped.
    switch (code)
    {
    case -3:
    case -1:
      this.outer.lastErrorMessage = message;
      break;
    default:
      break;
    }
  }
}
