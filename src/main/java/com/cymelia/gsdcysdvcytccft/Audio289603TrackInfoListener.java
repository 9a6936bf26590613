/*
 * Receives a TrackInfo result for one AudioItem and turns it into the owner's track-info fields,
 * then shows the info dialog. It removes dialog 3, takes the title and description from the item
 * and artist, album and year from the result, clears the Shoutcast text, sets showingTrackInfo and
 * finally shows dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289603TrackInfoListener implements TrackInfoCallback
{
      final Audio289603 owner;
       final AudioItem item;
       
       Audio289603TrackInfoListener(Audio289603 audio, AudioItem audioItem)
       {
               this.owner = audio;
               this.item = audioItem;
       }
       
       @Override
       public final void onTrackInfo(TrackInfo trackInfo)
       {
              owner.removeDialog(3);
        	  
            
               owner.trackInfoTitle = item.title;
               
              // A null result still opens the dialog, with the three tag fields left blank.
              if (trackInfo != null)
              {
            	  owner.trackInfoArtist = trackInfo.artist;
                     owner.trackInfoAlbum = trackInfo.album;
                     owner.trackInfoYear = trackInfo.year;
              }
              else
              {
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
