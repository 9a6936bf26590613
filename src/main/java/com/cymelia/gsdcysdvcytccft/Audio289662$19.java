package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289662$19 implements Runnable {
  final Audio289662 this$0;

  Audio289662$19(Audio289662 audio289662) {
    this.this$0 = audio289662;
  }

  @Override
  public final void run() {
    // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
