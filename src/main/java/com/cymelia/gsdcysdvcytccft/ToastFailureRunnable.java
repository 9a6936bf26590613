/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {
	final Audio289607 owner;

	ToastFailureRunnable(Audio289607 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
