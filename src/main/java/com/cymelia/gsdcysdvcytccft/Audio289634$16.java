package com.cymelia.gsdcysdvcytccft;

/**
 * Callback for one item's metadata load, holding the activity and the item it was made for.
 */
final class Audio289634$16
  implements MetadataTask.DownloadListener
{
  final Audio289634 this$0;
  final AudioItem val$item;

  Audio289634$16(Audio289634 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.this$0.showTrackInfo(this.val$item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep their message in lastErrorMessage. All other codes are dropped.
    switch (code)
    {
    case -3:
    case -1:
      this.this$0.lastErrorMessage = message;
      break;
    default:
      break;
    }
  }
}
