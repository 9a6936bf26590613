package com.cymelia.gsdcysdvcytccft;

/**
 * Matches Audio289576TrackInfoListener with a null TrackInfo.
 */
final class Audio289576BasicInfoRunnable implements Runnable {
        final Audio289576 owner;
        final AudioItem item;

        Audio289576BasicInfoRunnable(Audio289576 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
