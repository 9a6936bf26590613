/*
 * Reports a failed track-info lookup on an Audio289631: run removes dialog 3, then shows a long
 * toast with the activity as its Context.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289631InfoErrorToast implements Runnable {
    final Audio289631 audio;

    Audio289631InfoErrorToast(Audio289631 audio289631) {
        this.audio = audio289631;
    }

    @Override
    public final void run() {
        // Closes dialog 3. The duration 1 is Toast.LENGTH_LONG.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
