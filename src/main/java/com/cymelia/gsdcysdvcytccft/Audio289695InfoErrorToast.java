/*
 * A Runnable that removes dialog 3 from its Audio289695 and shows a long unable-to-get-track-info
 * toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289695InfoErrorToast implements Runnable {
	final Audio289695 owner;

	Audio289695InfoErrorToast(Audio289695 audio289695) {
		owner = audio289695;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
