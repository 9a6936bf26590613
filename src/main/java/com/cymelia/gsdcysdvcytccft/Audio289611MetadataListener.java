/*
 * Passes metadata download results for one AudioItem back to an Audio289611. Loaded metadata is
 * shown, and error text is stored only for codes -3 and -1.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289611MetadataListener implements MetadataTask.DownloadListener {
    final Audio289611 owner;
    final AudioItem item;

    Audio289611MetadataListener(Audio289611 audio289611rtsAi, AudioItem ai) {
        owner = audio289611rtsAi;
        item = ai;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        // The owner is passed explicitly to the static showTrackInfo.
        Audio289611.showTrackInfo(owner, item, meta);
    }

    @Override
    public final void onError(String error, int messageType) {
        // Any other code drops the error text and leaves lastBadHtml as it was.
        switch (messageType) {
            case -3:
            case -1:
            	owner.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
}
