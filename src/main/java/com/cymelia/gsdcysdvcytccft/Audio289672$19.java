package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio289672$19
  implements Runnable
{
  final Audio289672 this$0;
  
  Audio289672$19(Audio289672 owner)
  {
    this.this$0 = owner;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
