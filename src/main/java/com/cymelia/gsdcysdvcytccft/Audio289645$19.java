package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289645$19
    implements Runnable {

    final Audio289645    this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is closed before the toast. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio289645$19(Audio289645 this$0) {
        this.this$0 = this$0;
    }
}
