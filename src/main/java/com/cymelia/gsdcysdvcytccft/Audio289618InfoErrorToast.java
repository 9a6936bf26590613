/*
 * Reports a failed track-info lookup on an Audio289618 by removing dialog 3 and then showing a
 * long toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289618InfoErrorToast implements Runnable {
    Audio289618InfoErrorToast(Audio289618 f_this) {
        this.f_this = f_this;
    }

    @Override
    public final void run() {
        f_this.removeDialog(3);
        Toast.makeText(f_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio289618 f_this;
}
