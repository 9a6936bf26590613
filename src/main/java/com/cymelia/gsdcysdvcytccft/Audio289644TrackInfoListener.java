/*
 * Handles the result of a track-info lookup for one AudioItem. It first closes progress dialog 3,
 * then copies the item's title and description and the result's artist, album and year into the
 * activity's track fields, and only then sets showingTrackInfo and opens dialog 2, so the dialog
 * reads values that are already filled in.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289644TrackInfoListener implements TrackInfoCallback {
    final Audio289644 outer;
    final AudioItem item;

    Audio289644TrackInfoListener(Audio289644 activity, AudioItem item){
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackTitle = item.title;
        // A null result means no tags were found. Artist, album and year then become empty strings
        // rather than null, and the dialog hides empty rows.
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
