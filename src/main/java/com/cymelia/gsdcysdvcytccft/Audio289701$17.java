package com.cymelia.gsdcysdvcytccft;

/**
 * Fills in the track info dialog once the track info has been fetched.
 */
final class Audio289701$17 implements TrackInfoCallback
{
    final Audio289701 outer;
    final AudioItem item;

    Audio289701$17(Audio289701 audio289701, AudioItem audioitem)
    {
        item = audioitem;
        outer = audio289701;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio289701.access$5100(outer);
        // Every field is overwritten before dialog 2 is shown, so no value from a previous track
        // carries over.
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else
        {
            // With no track info, only the item's title and description are shown and the other
            // fields are blank.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio289701.access$4900(outer);
        // Set before showDialog(2) is called.
        outer.trackInfoLoaded = true;
        Audio289701.access$5300(outer);
        outer.showDialog(2);
    }
}
