/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner activity as the toast's Context.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289656InfoErrorToast implements Runnable {
   final Audio289656 owner;

   Audio289656InfoErrorToast(Audio289656 audio289656) {
      this.owner = audio289656;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
