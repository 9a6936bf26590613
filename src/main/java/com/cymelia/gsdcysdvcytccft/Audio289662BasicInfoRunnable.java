/*
 * Runs on the thread it is posted to and shows track info built from the item alone. Title and
 * description come from the item. Artist, album, year and the Shoutcast row are left empty. Dialog
 * 3 is then swapped for dialog 2.
 */
package com.cymelia.gsdcysdvcytccft;

final class Audio289662BasicInfoRunnable implements Runnable {
  final Audio289662 outer;
  final AudioItem a;

  Audio289662BasicInfoRunnable(Audio289662 audio289662, AudioItem audioItem) {
    this.outer = audio289662;
    this.a = audioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audio289662.hideRefreshAction(this.outer);
    this.outer.trackInfoTitle = this.a.title;
    // These are set to empty strings, so no values from an earlier track remain in the fields.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.a.description;
    Audio289662.refreshTrackInfoFields(this.outer);
    this.outer.showingTrackInfo = true;
    Audio289662.updateTrackInfoViews(this.outer);
    this.outer.showDialog(2);
  }
}
