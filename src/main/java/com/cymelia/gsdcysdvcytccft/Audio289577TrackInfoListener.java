package com.cymelia.gsdcysdvcytccft;

final class Audio289577TrackInfoListener implements TrackInfoCallback {
  final Audio289577 audio; // enclosing activity
  final AudioItem item; // captured track item

  Audio289577TrackInfoListener(final Audio289577 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override // com.cymelia.gsdcysdvcytccft.TrackInfoCallback
  public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first. The dialog values are then reset and refilled before dialog 2
        // is shown.
        audio.removeDialog(3);
        
        // init the modal dialog values
        audio.clearShowTrackInfoDialogValues();
        audio.trackInfoTitle = item.title;  
        // A null trackInfo gives an empty artist, album and year. Title and description always
        // come from the item.
        if (null != trackInfo)
        {
          audio.trackInfoArtist = trackInfo.artist;
          audio.trackInfoAlbum = trackInfo.album;
          audio.trackInfoYear = trackInfo.year;
        }
        else
        {
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
        }        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateCurrentTrackInfoMessage();

        // set the modal dialog state
        audio.showingTrackInfo = true;
         
        // show the modal dialog
        audio.cancelShowTrackInfoDialogTimer();
        audio.showDialog(2);
      }
}
