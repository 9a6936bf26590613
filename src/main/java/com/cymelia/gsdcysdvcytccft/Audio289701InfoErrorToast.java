/*
 * Runnable that closes dialog 3 on the activity, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289701InfoErrorToast implements Runnable
{
    final Audio289701 outer;

    Audio289701InfoErrorToast(final Audio289701 audio289701)
    {
        outer = audio289701;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
