package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289601$19 implements Runnable {
  final Audio289601 this$0;

  Audio289601$19(Audio289601 param1Audio289601) {
    this.this$0 = param1Audio289601;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and reports the failure with a long toast. No track info dialog is shown.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
