/*
 * Opens the track dialog for one AudioItem when no track details are at hand, so the dialog shows
 * only the item's title and file name.
 */
package com.cymelia.gsdcysdvcytccft;

final class ShowTrackDialogRunnable implements Runnable {
    ShowTrackDialogRunnable(final Audio289632 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        // Dialog 3 shows track info progress, dialog 2 shows the track
        audio.removeDialog(3);
        audio.removeTrackDialog();
        audio.prepareTrackDialog();

        audio.trackTitle = item.title;
        // Artist, album, genre and comment are set to empty strings so values from an earlier
        // track don't carry into this dialog's description.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackFile = item.fileName;

        audio.prepareTrackDescription();

        audio.showingTrackDialog = true;
        audio.showDialog(2);
    }

    private final Audio289632 audio;
    private final AudioItem item;
}
