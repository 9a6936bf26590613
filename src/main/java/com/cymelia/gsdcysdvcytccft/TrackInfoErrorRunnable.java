/*
 * Closes the track info progress dialog on the owning Audio289588, then shows a long toast saying
 * the track info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio289588 outer;

    TrackInfoErrorRunnable(Audio289588 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // track info progress dialog
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
