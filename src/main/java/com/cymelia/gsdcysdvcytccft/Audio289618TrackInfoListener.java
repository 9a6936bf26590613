/*
 * Callback that copies a track-info result into an Audio289618's fields and replaces dialog 3 with
 * dialog 2; the stream-statistics field is always blanked.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289618TrackInfoListener implements TrackInfoCallback {
    Audio289618TrackInfoListener(Audio289618 f_this, AudioItem item) {
        this.f_this = f_this;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        f_this.removeDialog(3);
        f_this.trackInfoTitle = item.title;
        // Without a result only the item's title and description remain; the other three fields
        // become empty strings, never null.
        if (info != null) {
            f_this.trackInfoArtist = info.artist;
            f_this.trackInfoAlbum = info.album;
            f_this.trackInfoYear = info.year;
        }
        else {
            f_this.trackInfoArtist = "";
            f_this.trackInfoAlbum = "";
            f_this.trackInfoYear = "";
        }
        f_this.trackInfoShoutcast = "";
        f_this.trackInfoDescription = item.description;
        f_this.showingTrackInfo = true;
        f_this.showDialog(2);
    }

    final Audio289618 f_this;
    final AudioItem item;
}
