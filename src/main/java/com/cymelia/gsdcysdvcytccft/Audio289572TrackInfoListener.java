package com.cymelia.gsdcysdvcytccft;

/**
 * Fills the owner's track-info fields from a lookup, replacing dialog 3 with dialog 2 once all
 * fields are set.
 */
final class Audio289572TrackInfoListener implements TrackInfoCallback {
        final Audio289572 owner;
        final AudioItem item;

        Audio289572TrackInfoListener(Audio289572 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
