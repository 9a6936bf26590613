/*
 * When run, this closes dialog 3 and shows a long toast saying track info is unavailable. No info
 * fields or flags change.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289692InfoErrorToast implements Runnable {

    final Audio289692 outer;

    Audio289692InfoErrorToast(Audio289692 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
