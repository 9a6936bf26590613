/*
 * MetadataTask listener tied to one Audio289598 and one AudioItem; loaded metadata goes to
 * showTrackInfo for that item, and some error codes store their string.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289598MetadataListener implements MetadataTask.DownloadListener
{
    final Audio289598 audio;
    final AudioItem item;

    Audio289598MetadataListener(final Audio289598 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastHtml, final int code) {
        // Codes -3 and -1 save the string in lastBadHtml; every other code falls out of the switch
        // and does nothing.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = lastHtml;
                return;
        }
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
}
