/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class ErrorToastRunnable
implements Runnable {
    private final Audio289629 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ErrorToastRunnable(Audio289629 activity) {
        this.activity = activity;
    }
}
