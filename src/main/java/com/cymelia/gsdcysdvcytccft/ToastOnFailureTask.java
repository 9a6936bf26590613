/*
 * Runnable that, when run, removes dialog 3 from its activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class ToastOnFailureTask implements Runnable
{
    final Audio289704 owner;

    ToastOnFailureTask(final Audio289704 activity)
    {
        this.owner = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
