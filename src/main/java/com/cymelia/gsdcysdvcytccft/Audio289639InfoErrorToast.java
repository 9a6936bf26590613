/*
 * Runnable that removes dialog 3 of an Audio289639 and shows a long unable-to-get-track-info
 * toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289639InfoErrorToast implements Runnable {
	final Audio289639 owner;
	
	Audio289639InfoErrorToast(Audio289639 owner) {
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
