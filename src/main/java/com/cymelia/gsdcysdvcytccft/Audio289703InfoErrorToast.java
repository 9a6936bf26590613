/*
 * Runnable that closes dialog 3 on Audio289703 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289703InfoErrorToast
implements Runnable {
    final Audio289703 outer;

    Audio289703InfoErrorToast(Audio289703 audio289703) {
        this.outer = audio289703;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
