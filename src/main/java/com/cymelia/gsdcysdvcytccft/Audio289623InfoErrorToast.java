/*
 * Runnable that closes dialog 3 of an Audio289623 and shows a long toast saying track info could
 * not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289623InfoErrorToast implements Runnable {

    final Audio289623 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio289623InfoErrorToast(Audio289623 audio289623) {
        outer = audio289623;
    }
}
