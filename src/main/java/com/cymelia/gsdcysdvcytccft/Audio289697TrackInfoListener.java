/*
 * On a TrackInfoCallback answer, removes dialog 3 of Audio289697 and sets title and description
 * from the item. Artist, album and year come from the TrackInfo, or are blank when it is null; it
 * then raises showingTrackInfo and shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289697TrackInfoListener implements TrackInfoCallback  {
    

	final Audio289697 owner;
	final AudioItem item;
	
	Audio289697TrackInfoListener(Audio289697 a, AudioItem item) {
	    owner = a;
	    this.item = item;
	}
	  
	@Override
	public final void onTrackInfo(TrackInfo ti) {
	    owner.removeDialog(3);
	    owner.trackInfoTitle = item.title;
	    if (ti != null) {
	      owner.trackInfoArtist = ti.artist;
	      owner.trackInfoAlbum = ti.album;
	      owner.trackInfoYear = ti.year;
	    } else {
	      owner.trackInfoArtist = "";
	      owner.trackInfoAlbum = "";
	      owner.trackInfoYear = "";
	    }
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
