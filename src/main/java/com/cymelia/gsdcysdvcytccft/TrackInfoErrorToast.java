/*
 * Runnable that removes dialog 3 from the given Audio289590 activity and shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio289590 activity;

    TrackInfoErrorToast(final Audio289590 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
