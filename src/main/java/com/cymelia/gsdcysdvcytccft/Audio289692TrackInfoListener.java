/*
 * Handles a TrackInfoCallback for one AudioItem in Audio289692: it removes dialog 3 and clears the
 * info fields. infoTitle and infoDescription come from the item, and artist, album and year come
 * from the TrackInfo, or are blank when it is null; infoComment is blanked on every call. It then
 * updates the views, sets trackInfoReady and prepares the dialog before showDialog(2).
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289692TrackInfoListener implements TrackInfoCallback {

    final Audio289692 outer;
    final AudioItem audioItem;

    Audio289692TrackInfoListener(Audio289692 audio, AudioItem audioitem) {
        outer = audio;
        this.audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio289692.clearTrackInfoFields(outer);
        outer.infoTitle = this.audioItem.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = this.audioItem.description;
        Audio289692.updateTrackInfoViews(outer);
        outer.trackInfoReady = true;
        Audio289692.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
