package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/**
 * Runnable that removes the pending dialog and toasts that the track info
 * could not be fetched.
 */
final class UnableToGetTrackInfoTask implements Runnable {

    final Audio289652 owner;

    UnableToGetTrackInfoTask(Audio289652 listener) {
        this.owner = listener;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed before the toast, and the owner serves as the Context for it.
        Toast.makeText(this.owner,
                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
