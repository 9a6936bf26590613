/*
 * Download callback for one AudioItem. Loaded metadata goes to the activity's showTrackInfo
 * together with that item. Error codes -1 and -3 store the returned HTML in the activity's
 * lastBadHtml, and any other code is ignored.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289644MetadataListener implements MetadataTask.DownloadListener {
    final Audio289644 outer;
    final AudioItem item;

    Audio289644MetadataListener(Audio289644 activity, AudioItem item){
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only -1 and -3 record the HTML. Other failures leave lastBadHtml holding whatever value
        // it had before.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }
}
