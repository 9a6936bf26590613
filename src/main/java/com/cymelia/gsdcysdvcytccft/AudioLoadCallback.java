/*
 * Routes a metadata download's result for one item: success goes to showTrackInfoDialog, and some
 * errors keep their html in lastBadHtml.
 */
package com.cymelia.gsdcysdvcytccft;

final class AudioLoadCallback implements MetadataTask.DownloadListener {
    final Audio289660 audio;
    final AudioItem item;

    AudioLoadCallback(Audio289660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(final String html, final int colorId) {
        // Only codes -3 and -1 record the html; any other code is ignored.
        switch (colorId) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
