/*
 * Removes the activity's dialog with id 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class MissingTrackInfoToast implements Runnable {
    final Audio289668 activity;

    MissingTrackInfoToast(Audio289668 audio289668) {
        this.activity = audio289668;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
