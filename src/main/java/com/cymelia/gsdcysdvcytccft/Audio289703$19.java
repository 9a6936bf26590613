package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289703$19
implements Runnable {
    final Audio289703 this$0;

    Audio289703$19(Audio289703 audio289703) {
        this.this$0 = audio289703;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the message is shown. Duration 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
