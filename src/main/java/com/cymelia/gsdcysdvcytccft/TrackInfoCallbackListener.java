/*
 * Receives the track info lookup result for one AudioItem, fills the owning Audio289632's track
 * fields from it and shows the track dialog, as ShowTrackDialogRunnable does but with artist,
 * album and genre taken from the result.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    TrackInfoCallbackListener(final Audio289632 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track_info) {

        // Dialog 3 shows track info progress, dialog 2 shows the track
        audio.removeDialog(3);
        audio.removeTrackDialog();

        audio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings
        // rather than left from an earlier track.
        if (track_info != null) {
            audio.trackArtist = track_info.artist;
            audio.trackAlbum = track_info.album;
            audio.trackGenre = track_info.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackFile = item.fileName;

        audio.prepareTrackDescription();

        audio.showingTrackDialog = true;

        audio.prepareTrackDialog();
        audio.showDialog(2);
    }

    private final Audio289632 audio;
    private final AudioItem item;
}
