/*
 * Runnable that removes dialog 3 of an Audio289634 and shows a long toast saying track info is
 * unavailable.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289634InfoErrorToast
  implements Runnable
{
  final Audio289634 outer;

  Audio289634InfoErrorToast(Audio289634 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
