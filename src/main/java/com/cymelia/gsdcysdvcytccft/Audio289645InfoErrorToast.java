/*
 * Runnable that closes Audio289645's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289645InfoErrorToast
    implements Runnable {

    final Audio289645    outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio289645InfoErrorToast(Audio289645 outer) {
        this.outer = outer;
    }
}
