/*
 * When run, removes dialog 3 from the Audio289611 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289611InfoErrorToast implements Runnable {
    final Audio289611 owner;

    Audio289611InfoErrorToast(Audio289611 outer) {
        owner = outer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
