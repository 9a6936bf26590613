/*
 * Fallback for an item with no track details: it closes dialog 3, clears the info fields, refills
 * only the title and description, and then opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289692BasicInfoRunnable implements Runnable {

    final Audio289692 outer;
    final AudioItem audioItem;

    Audio289692BasicInfoRunnable(Audio289692 audio, AudioItem audioitem) {
        outer = audio;
        this.audioItem = audioitem;
    }

    @Override
    public final void run() {
        // Same as the track-info callback, but the metadata fields are always blank.
        outer.removeDialog(3);
        Audio289692.clearTrackInfoFields(outer);
        outer.infoTitle = this.audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = this.audioItem.description;
        Audio289692.updateTrackInfoViews(outer);
        // The ready flag is set after the views are updated and before the dialog is prepared and
        // shown.
        outer.trackInfoReady = true;
        Audio289692.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
