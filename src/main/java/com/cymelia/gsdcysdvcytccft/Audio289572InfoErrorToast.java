package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The owner's track-info fields are left as they were.
 */
final class Audio289572InfoErrorToast implements Runnable {
        final Audio289572 owner;

        Audio289572InfoErrorToast(Audio289572 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
