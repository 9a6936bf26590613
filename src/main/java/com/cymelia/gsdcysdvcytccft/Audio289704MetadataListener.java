/*
 * Callback for one item's metadata download on Audio289704: a result goes with that item to
 * showTrackInfoDialog, and error text is kept for two codes only.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289704MetadataListener implements MetadataTask.DownloadListener
{
    final Audio289704 owner;
    final AudioItem item;

    Audio289704MetadataListener(final Audio289704 activity, final AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata result)
    {
        owner.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(final String errorContent, final int statusCode)
    {
        // Codes -3 and -1 store the text in lastBadHtml; any other code is ignored and leaves the
        // earlier value.
        switch (statusCode)
        {
        case -3:
        case -1:
            owner.lastBadHtml = errorContent;
            break;
        default:
            break;
        }
    }
}
