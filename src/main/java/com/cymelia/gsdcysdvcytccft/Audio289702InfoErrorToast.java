/*
 * Runnable that closes dialog 3 on Audio289702 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289702InfoErrorToast implements Runnable {
    final Audio289702 activity;

    Audio289702InfoErrorToast(Audio289702 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
