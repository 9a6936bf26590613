/*
 * Reports a failed track-info lookup by closing the outer activity's dialog 3 and showing the
 * unable_to_get_track_info string in a toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289662InfoErrorToast implements Runnable {
  final Audio289662 outer;

  Audio289662InfoErrorToast(Audio289662 audio289662) {
    this.outer = audio289662;
  }

  @Override
  public final void run() {
    // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
