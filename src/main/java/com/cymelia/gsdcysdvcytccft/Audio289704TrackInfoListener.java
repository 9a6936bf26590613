/*
 * Takes fetched track info for one item on Audio289704. It closes dialog 3 and calls resetStatus,
 * writes the altered* fields from the item and the info, calls updateTrackInfo, then sets
 * showingTrackInfo, updates the dialog title and opens dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289704TrackInfoListener implements TrackInfoCallback
{
    final Audio289704 owner;
    final AudioItem item;

    Audio289704TrackInfoListener(final Audio289704 activity, final AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetStatus();
        
        owner.alteredTitle = this.item.title;
        // With a null result, artist, album and year become empty strings rather than keeping
        // earlier values.
        if (trackInfo != null)
        {
            owner.alteredArtist = trackInfo.artist;
            owner.alteredAlbum = trackInfo.album;
            owner.alteredYear = trackInfo.year;
        }
        else
        {
            owner.alteredArtist = "";
            owner.alteredAlbum = "";
            owner.alteredYear = "";
        }
        // Genre is blank in both branches.
        owner.alteredGenre = "";
        owner.alteredDescription = this.item.description;
        owner.updateTrackInfo();
        
        // show dialog
        owner.showingTrackInfo = true;
        // The title is updated before showDialog(2), so it is set when that call runs.
        owner.updateDialogTitle();
        owner.showDialog(2);
    }
}
