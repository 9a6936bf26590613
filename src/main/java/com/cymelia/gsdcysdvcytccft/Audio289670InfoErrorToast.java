/*
 * Runnable that removes dialog 3 and then shows a long toast built from the
 * unable_to_get_track_info string.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

// Reports that the track info could not be obtained
final class Audio289670InfoErrorToast implements Runnable {
        final Audio289670 activity;

        Audio289670InfoErrorToast(Audio289670 activity) {
                this.activity = activity;
            }

        @Override
        public final void run() {
                activity.removeDialog(3);
                // Toast.makeText needs a Context, and the activity serves as it.
                Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
                toast.show( );
            }
    }
