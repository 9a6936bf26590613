/*
 * Runnable that removes dialog 3 of an Audio289637 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289637InfoErrorToast implements Runnable {
    final Audio289637 activity;

    Audio289637InfoErrorToast(Audio289637 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
