package com.cymelia.gsdcysdvcytccft;

/* Runnable that shows the track info dialog with only the item's own title and description. */
final class Audio289664BasicInfoRunnable
    implements Runnable
{

    Audio289664BasicInfoRunnable(Audio289664 audio289664, AudioItem audioitem)
    {
        this.outer = audio289664;
        item = audioitem;
    }
final Audio289664 outer;
final AudioItem item;
    /**
     * Shows only the item's title and description. Dialog 3 is removed before dialog 2 is
     * shown.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTitle = (item.title);
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
