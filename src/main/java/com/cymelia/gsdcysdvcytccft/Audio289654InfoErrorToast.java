/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner activity as the toast's Context.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289654InfoErrorToast implements Runnable {
    final Audio289654 owner;

    Audio289654InfoErrorToast(Audio289654 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
