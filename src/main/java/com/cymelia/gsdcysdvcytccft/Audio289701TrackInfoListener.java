/*
 * Takes fetched track info for one item, closes dialog 3, and copies the item's title and
 * description plus the info's artist, album and year into Audio289701's fields. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Fills in the track info dialog once the track info has been fetched.
 */
final class Audio289701TrackInfoListener implements TrackInfoCallback
{
    final Audio289701 outer;
    final AudioItem item;

    Audio289701TrackInfoListener(Audio289701 audio289701, AudioItem audioitem)
    {
        item = audioitem;
        outer = audio289701;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left over from an earlier track.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked whether or not info arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
