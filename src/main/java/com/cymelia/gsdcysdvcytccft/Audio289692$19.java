package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289692$19 implements Runnable {

    final Audio289692 this$0;

    Audio289692$19(Audio289692 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
