/*
 * Callback for one item's metadata download: loaded metadata goes to the owner's showTrackInfo
 * together with that item, and some errors keep their text in lastBadUrl.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289661MetadataListener
    implements MetadataTask.DownloadListener {

    final Audio289661 audio;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int errorNum)
    {
        // Only error codes -1 and -3 record the URL in lastBadUrl. Every other code is ignored.
        switch(errorNum)
        {
            default:
                break;

            case -1: 
            case -3: 
                // A later -1 or -3 error overwrites the earlier value.
                audio.lastBadUrl = s;
                break;
        }
    }

    /**
     * The item is kept so the success path can pair the metadata with the item that was asked
     * about.
     */
    Audio289661MetadataListener (Audio289661 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }
}
