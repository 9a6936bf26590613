/*
 * Runnable for a failed track info lookup: the activity drops dialog 3, and the user gets a long
 * toast instead of any info dialog.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289605InfoErrorToast
  implements Runnable
{
  final Audio289605 activity;
  
  Audio289605InfoErrorToast(Audio289605 audio)
  {
    this.activity = audio;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
