/*
 * Passes loaded metadata and its AudioItem to the owning Audio289679's showTrackInfo. An error
 * with code -3 or -1 stores the given text in lastBadHtml, and every other code is ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289679MetadataListener implements MetadataTask.DownloadListener {
    final Audio289679 owner;
    final AudioItem item;

    Audio289679MetadataListener(Audio289679 audio289679, AudioItem audioitem) {
        owner = audio289679;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
            {
                owner.lastBadHtml = s;
                break;
            }
            default:
                break;
        }
    }
}
