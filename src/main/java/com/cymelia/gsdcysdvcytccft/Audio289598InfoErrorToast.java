/*
 * Runnable that removes dialog 3 from an Audio289598 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289598InfoErrorToast implements Runnable
{
    final Audio289598 audio;

    Audio289598InfoErrorToast(final Audio289598 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The activity itself is the toast's Context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
