/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class TrackInfoErrorTask
implements Runnable {
    final Audio289595 audio;

    TrackInfoErrorTask(Audio289595 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
