/*
 * When run, removes dialog 3 from the Audio289608 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289608InfoErrorToast implements Runnable {
    final Audio289608 owner;

    Audio289608InfoErrorToast(Audio289608 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
