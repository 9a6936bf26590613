package com.cymelia.gsdcysdvcytccft;

/**
 * Gives the same result as a null TrackInfo in Audio289572TrackInfoListener.
 */
final class Audio289572BasicInfoRunnable implements Runnable {
        final Audio289572 owner;
        final AudioItem item;

        Audio289572BasicInfoRunnable(Audio289572 owner, AudioItem item) {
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
