/*
 * Callback for one item's metadata download: a result goes with that item to the activity's
 * showTrackInfo, and an error's text is kept for two codes only.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Receives the metadata loaded for an item, or an error code.
 */
final class Audio289701MetadataListener implements MetadataTask.DownloadListener
{
    final Audio289701 outer;
    final AudioItem item;

    Audio289701MetadataListener(Audio289701 audio289701, AudioItem audioitem)
    {
        item = audioitem;
        outer = audio289701;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code is dropped, and
        // whatever lastBadHtml held before stays.
        switch (i)
        {
        case -3:
        case -1:
            outer.lastBadHtml = s;
            break;

        default:
            break;
        }
    }
}
