/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/**
 * Runnable for Track information error state.
 */
final class TrackInfoErrorNotifier implements Runnable {
    final Audio289621 owner;

    TrackInfoErrorNotifier(Audio289621 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
