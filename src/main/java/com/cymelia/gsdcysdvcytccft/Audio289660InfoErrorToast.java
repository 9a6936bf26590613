/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner activity as the toast's Context.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289660InfoErrorToast implements Runnable {
    final Audio289660 audio;

    Audio289660InfoErrorToast(final Audio289660 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
