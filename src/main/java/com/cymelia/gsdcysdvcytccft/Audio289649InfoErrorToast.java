/*
 * Runnable that removes the Audio289649 activity's dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289649InfoErrorToast implements Runnable {
	final Audio289649 owner;

	Audio289649InfoErrorToast(final Audio289649 audio289649) {
		owner = audio289649;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
