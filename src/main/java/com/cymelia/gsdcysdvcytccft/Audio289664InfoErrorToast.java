package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/* Runnable that is used when there is a failure of an attempt to get track info. */
final class Audio289664InfoErrorToast
    implements Runnable
{

    Audio289664InfoErrorToast(Audio289664 audio289664)
    {
        this.outer = audio289664;
    }
final Audio289664 outer;
    /**
     * Removes dialog 3 so it does not stay up behind the failure toast.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
