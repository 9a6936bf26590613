/*
 * Runnable that closes dialog 3 on the given Audio289601 and then shows a long toast saying track
 * info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289601InfoErrorToast implements Runnable {
  final Audio289601 outer;

  Audio289601InfoErrorToast(Audio289601 param1Audio289601) {
    this.outer = param1Audio289601;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
