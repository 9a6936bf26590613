/*
 * Failure path for a track info request: when run, it dismisses dialog 3 and shows the
 * unable-to-get-track-info toast, changing no track fields.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289686InfoErrorToast
  implements Runnable
{
  final Audio289686 owner;

  Audio289686InfoErrorToast(Audio289686 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
