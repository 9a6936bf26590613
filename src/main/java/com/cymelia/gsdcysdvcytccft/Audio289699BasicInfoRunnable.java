/*
 * A Runnable that removes dialog 3 of Audio289699, hides the refresh action and calls
 * expandPlaylist. It then fills the info fields from the item, with artist, album, year and
 * shoutcast blank, refreshes the playlist view and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289699BasicInfoRunnable implements Runnable {

    final Audio289699 outer;
    final AudioItem item;

    Audio289699BasicInfoRunnable(Audio289699 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        outer.expandPlaylist();

        outer.trackInfoTitle = item.title;

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistView();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
