package com.cymelia.gsdcysdvcytccft;

// Callback that fills in the Track Info dialog from the received track info
final class Audio289670TrackInfoListener implements TrackInfoCallback {
        final Audio289670 activity;
        final AudioItem item;

        Audio289670TrackInfoListener(Audio289670 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
                activity.removeDialog(3);

                // Set up the variables to show in the Track Info dialog
                activity.clearTrackInfo();
                activity.trackInfoTitle = item.title;
                // A null trackInfo leaves the artist, album and year empty rather than null. The
                // title and description always come from the item.
                if ( trackInfo != null ) {
                        activity.trackInfoArtist = trackInfo.artist;
                        activity.trackInfoAlbum = trackInfo.album;
                        activity.trackInfoYear = trackInfo.year;
                    }
                else {
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                    }
                // The Shoutcast field is always blank on this path.
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                // Must run after every trackInfo field is set, since it builds the text from them.
                activity.setTrackInfoText();
                activity.showingTrackInfo = true;
                activity.updateTrackInfoDialog();

                // Show the Track Info dialog
                activity.showDialog(2);
            }
    }
