/*
 * When run, removes dialog 3 from the Audio289617 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289617InfoErrorToast implements Runnable {
    final Audio289617 outer;
    
    Audio289617InfoErrorToast(final Audio289617 audio) {
        outer = audio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
