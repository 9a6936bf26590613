/*
 * Runnable that removes the Audio289646 activity's dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289646InfoErrorToast
  implements Runnable
{
final Audio289646 outer;

Audio289646InfoErrorToast(Audio289646 audio)
  {
  this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
