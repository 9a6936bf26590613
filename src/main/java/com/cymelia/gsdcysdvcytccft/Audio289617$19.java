package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289617$19 implements Runnable {
    final Audio289617 this$0;
    
    Audio289617$19(final Audio289617 audio) {
        this$0 = audio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the error toast is shown.
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
