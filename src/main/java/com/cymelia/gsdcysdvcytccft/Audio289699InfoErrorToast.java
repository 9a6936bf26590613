/*
 * Runs as a posted Runnable that removes dialog 3 and then shows a long toast with the
 * unable_to_get_track_info text. No owner field is changed.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289699InfoErrorToast implements Runnable {

    final Audio289699 outer;

    Audio289699InfoErrorToast(Audio289699 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before showing the failure toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
