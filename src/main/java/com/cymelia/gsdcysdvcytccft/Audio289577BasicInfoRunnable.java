package com.cymelia.gsdcysdvcytccft;

/**
 * Shows dialog 2 from the item alone: only the title and description are filled, and every other
 * field is empty.
 */
final class Audio289577BasicInfoRunnable implements Runnable {
  final Audio289577 audio; // enclosing activity
  final AudioItem item; // captured track item

  Audio289577BasicInfoRunnable(final Audio289577 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override // java.lang.Runnable
  public final void run() {
            audio.removeDialog(3);

            // init the modal dialog values
            audio.clearShowTrackInfoDialogValues();                  
            // The timer is cancelled before the values are set, so the pending show does not run
            // as well.
            audio.cancelShowTrackInfoDialogTimer();
            
            audio.trackInfoTitle = item.title;  
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateCurrentTrackInfoMessage();

            // set the modal dialog state
            audio.showingTrackInfo = true;
             
            // show the modal dialog
            audio.showDialog(2);      }
}
