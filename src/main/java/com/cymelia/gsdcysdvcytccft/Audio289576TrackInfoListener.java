package com.cymelia.gsdcysdvcytccft;

/**
 * Copies a lookup result into the owner's track-info fields, then swaps dialog 3 for dialog 2 once
 * every field is set.
 */
final class Audio289576TrackInfoListener implements TrackInfoCallback {
        final Audio289576 owner;
        final AudioItem item;

        Audio289576TrackInfoListener(Audio289576 owner, AudioItem item) {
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
