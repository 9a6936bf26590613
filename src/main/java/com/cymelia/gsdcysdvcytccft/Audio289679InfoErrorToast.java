/*
 * Runnable that closes dialog 3 on the owning Audio289679 and then shows a long toast saying track
 * info could not be retrieved.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289679InfoErrorToast implements Runnable {
    final Audio289679 owner;

    Audio289679InfoErrorToast(Audio289679 audio289679) {
        owner = audio289679;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
