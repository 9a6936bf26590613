package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio289623$19 implements Runnable {

    final Audio289623 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio289623$19(Audio289623 audio289623) {
        this$0 = audio289623;
    }
}
