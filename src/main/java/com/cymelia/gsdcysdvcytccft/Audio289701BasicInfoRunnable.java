/*
 * Runnable that closes dialog 3 on Audio289701 and opens dialog 2, filling the track-info fields
 * from the item's own title and description, with artist, album, year and shoutcast set to empty
 * strings.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289701BasicInfoRunnable implements Runnable
{
    final Audio289701 outer;
    final AudioItem item;

    Audio289701BasicInfoRunnable(Audio289701 audio289701, AudioItem audioitem)
    {
        item = audioitem;
        outer = audio289701;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The flag is set before showDialog(2) is called, so it is already true during that call.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
