package com.cymelia.gsdcysdvcytccft;

/**
 * Download callback for one track. On success it shows the info dialog, and for codes -3 and -1 it
 * keeps the returned page.
 */
final class Audio289577MetadataListener implements MetadataTask.DownloadListener {
  final Audio289577 audio; // enclosing activity
  final AudioItem item; // captured track item

  Audio289577MetadataListener(final Audio289577 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override // com.cymelia.gsdcysdvcytccft.Downloader.LoadCallback
  public final void onMetadataLoaded(final TrackMetadata trackInfo) {
        audio.showTrackInfoDialog(item, trackInfo);  }

  @Override // com.cymelia.gsdcysdvcytccft.Downloader.LoadCallback
  public final void onError(final String html, final int errorCode) {
        switch (errorCode)
        {
      case -3:
      case -1:
            // keep the returned page for these error codes
            audio.lastErrorHtml = html;
            break;
      // Other codes leave lastErrorHtml unchanged.
      default:
            break;
        }
      }
}
