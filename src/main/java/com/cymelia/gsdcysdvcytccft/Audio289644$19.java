package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289644$19 implements Runnable {
    final Audio289644 this$0;

    Audio289644$19(Audio289644 activity){
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open
        // behind the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
