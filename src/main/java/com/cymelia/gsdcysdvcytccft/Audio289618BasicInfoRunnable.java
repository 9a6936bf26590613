package com.cymelia.gsdcysdvcytccft;

final class Audio289618BasicInfoRunnable implements Runnable {
    Audio289618BasicInfoRunnable(Audio289618 f_this, AudioItem item) {
        this.f_this = f_this;
        this.item = item;
    }

    /**
     * Same fields as the track-info callback with no info: only title and description come from
     * the item.
     */
    @Override
    public final void run() {
            f_this.removeDialog(3);
            f_this.trackInfoTitle = item.title;
            f_this.trackInfoArtist = "";
            f_this.trackInfoAlbum = "";
            f_this.trackInfoYear = "";
            f_this.trackInfoShoutcast = "";
            f_this.trackInfoDescription = item.description;
            f_this.showingTrackInfo = true;
            f_this.showDialog(2);
    }

    final Audio289618 f_this;
    final AudioItem item;
}
