/*
 * Runnable that, when run, closes dialog 3 on its activity, resets its status and title, fills the
 * activity's altered fields from one item, refreshes the track info and opens dialog 2 to show it.
 */
package com.cymelia.gsdcysdvcytccft;

final class TrackInfoFallbackTask implements Runnable
{
    final Audio289704 owner;
    final AudioItem item;

    TrackInfoFallbackTask(final Audio289704 activity, final AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetStatus();
        owner.updateDialogTitle();
        
        // only the item's own data is available here
        owner.alteredTitle = this.item.title;
        // Artist, album, year and genre are set to empty strings so that values from a track shown
        // earlier do not remain.
        owner.alteredArtist = "";
        owner.alteredAlbum = "";
        owner.alteredYear = "";
        owner.alteredGenre = "";
        owner.alteredDescription = this.item.description;
        owner.updateTrackInfo();

        // show dialog
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
