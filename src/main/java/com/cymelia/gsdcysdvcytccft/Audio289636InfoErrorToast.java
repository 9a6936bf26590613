/*
 * Reports a failed track-info lookup on an Audio289636 by removing dialog 3 and then showing a
 * long toast with the failure message.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289636InfoErrorToast implements Runnable {
   final Audio289636 activity;

   Audio289636InfoErrorToast(Audio289636 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
