/*
 * Runnable posted to an Audio289632 that removes dialog 3 and shows a long toast reporting that
 * track info could not be obtained.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289632InfoErrorToast implements Runnable {
    Audio289632InfoErrorToast(final Audio289632 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 shows track info progress
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio289632 audio;
}
