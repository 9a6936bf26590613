package com.cymelia.gsdcysdvcytccft;

/**
 * Runnable to clear the current track info and show the item's own title and description.
 */
final class Audio289603BasicInfoRunnable implements Runnable
{
	final Audio289603 owner;
	final AudioItem item;
	
       Audio289603BasicInfoRunnable(Audio289603 audio, AudioItem audioItem)
       {
               this.owner = audio;
               this.item = audioItem;
       }
       
       @Override
       public final void run()
       {
               owner.removeDialog(3);
        	  
        	  
              // Here the layout is refreshed before the fields and showingTrackInfo are set, the
              // reverse of the order used in Audio289603TrackInfoListener.
        	  
              owner.trackInfoTitle = item.title;
              // Artist, album, year and Shoutcast are always empty here. Only the item's own title
              // and description are shown.
              owner.trackInfoArtist = "";
              owner.trackInfoAlbum = "";
              owner.trackInfoYear = "";
              owner.trackInfoShoutcast = "";
              owner.trackInfoDescription = item.description;
              
              
              owner.showingTrackInfo = true;
              owner.showDialog(2);
       }
       
}
