package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The owner's track-info fields stay unchanged.
 */
final class Audio289576InfoErrorToast implements Runnable {
        final Audio289576 owner;

        Audio289576InfoErrorToast(Audio289576 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
