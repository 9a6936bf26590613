package com.cymelia.gsdcysdvcytccft;

final class Audio289629$17
implements TrackInfoCallback {
    private final Audio289629 activity;
    private final AudioItem item;

    Audio289629$17(Audio289629 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Blanks title, artist and album when trackInfo is null. songInfoReady is set before the
     * dialog is rebuilt and shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.removeMetadataIcon();
        this.activity.songLocation = this.item.location;
        if (trackInfo != null) {
            this.activity.songTitle = trackInfo.title;
            this.activity.songArtist = trackInfo.artist;
            this.activity.songAlbum = trackInfo.album;
        } else {
            this.activity.songTitle = "";
            this.activity.songArtist = "";
            this.activity.songAlbum = "";
        }
        this.activity.songDetails = "";
        this.activity.songDescription = this.item.description;
        this.activity.refreshOptionsMenu();
        this.activity.songInfoReady = true;
        this.activity.initAndUpdateSongInfoDialog();
        this.activity.showDialog(2);
    }
}
