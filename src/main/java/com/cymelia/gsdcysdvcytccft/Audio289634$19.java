package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289634$19
  implements Runnable
{
  final Audio289634 this$0;

  Audio289634$19(Audio289634 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed, then a long toast is shown, since 1 is Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
