/*
 * Runnable for a failed track info request: it closes dialog 3 on the owning Audio289672, then
 * shows a long toast saying track info is unavailable.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289672InfoErrorToast
  implements Runnable
{
  final Audio289672 outer;
  
  Audio289672InfoErrorToast(Audio289672 owner)
  {
    this.outer = owner;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
