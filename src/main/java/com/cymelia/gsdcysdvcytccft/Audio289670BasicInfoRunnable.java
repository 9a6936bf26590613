package com.cymelia.gsdcysdvcytccft;

// Shows the Track Info dialog with only the item's own details
final class Audio289670BasicInfoRunnable implements Runnable {
        final Audio289670 activity;
        final AudioItem item;

        Audio289670BasicInfoRunnable(Audio289670 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

        @Override
        public final void run() {
                activity.removeDialog(3);

                // Set up the variables to show in the Track Info dialog
                activity.clearTrackInfo();
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.setTrackInfoText();
                activity.showingTrackInfo = true;
                // Updated once every field is filled, as on the path with track info.
                activity.updateTrackInfoDialog();

                // Show the Track Info dialog
                activity.showDialog(2);
            }
    }
