/*
 * Runnable that closes the activity's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289644InfoErrorToast implements Runnable {
    final Audio289644 outer;

    Audio289644InfoErrorToast(Audio289644 activity){
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
