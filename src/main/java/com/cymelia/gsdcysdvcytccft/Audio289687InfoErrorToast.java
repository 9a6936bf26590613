/*
 * A Runnable that removes dialog 3 from its Audio289687 and shows a long unable-to-get-track-info
 * toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289687InfoErrorToast implements Runnable {
	final Audio289687 parent;
	
	Audio289687InfoErrorToast(Audio289687 audio287997) {
		parent = audio287997;
	}

	@Override
	public final void run()
	{
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
