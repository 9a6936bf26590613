/*
 * Runnable that closes dialog 3 on the owning Audio289677 and then shows a long toast reporting
 * that track info is unavailable.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289677InfoErrorToast implements Runnable {


    final Audio289677 outer;


    Audio289677InfoErrorToast(final Audio289677 outer) {
        this.outer = outer;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
