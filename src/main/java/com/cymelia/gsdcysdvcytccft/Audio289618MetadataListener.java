/*
 * Listener for one item's metadata download: a successful load goes to the owning Audio289618's
 * showTrackInfo together with the captured item, while the error callback may store the status
 * text.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289618MetadataListener implements MetadataTask.DownloadListener  {
    Audio289618MetadataListener(Audio289618 f_this, AudioItem item) {
        this.f_this = f_this;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        f_this.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned html in lastBadHtml. All other codes are
        // ignored.
        switch (responseCode) {
            case -3:
            case -1:
                // A later -3 or -1 error overwrites the text stored by an earlier one.
                f_this.lastBadHtml = html;
                break;

            default:
                break;
        }
    }

    final Audio289618 f_this;
    final AudioItem item;
}
