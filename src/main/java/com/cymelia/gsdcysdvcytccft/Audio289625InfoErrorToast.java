/*
 * Reports a failed track-info lookup on an Audio289625 by removing dialog 3 and then showing a
 * long toast with the failure message.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289625InfoErrorToast
implements Runnable {
    final Audio289625 audio;

    Audio289625InfoErrorToast(Audio289625 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
