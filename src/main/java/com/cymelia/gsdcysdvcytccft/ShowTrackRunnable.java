package com.cymelia.gsdcysdvcytccft;

final class ShowTrackRunnable
implements Runnable {
    private final Audio289629 activity;
    private final AudioItem item;

    /**
     * Unlike TrackInfoCallback, this rebuilds the dialog before resetting the song fields. Title,
     * artist and album are always blank here.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeMetadataIcon();
        this.activity.initAndUpdateSongInfoDialog();
        this.activity.songLocation = this.item.location;
        this.activity.songTitle = "";
        this.activity.songArtist = "";
        this.activity.songAlbum = "";
        this.activity.songDetails = "";
        this.activity.songDescription = this.item.description;
        this.activity.refreshOptionsMenu();
        this.activity.songInfoReady = true;
        this.activity.showDialog(2);
    }

    ShowTrackRunnable(Audio289629 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
}
