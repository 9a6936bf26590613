/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289658InfoErrorToast implements Runnable {

	final Audio289658 owner;
	
	Audio289658InfoErrorToast (Audio289658 my) {
		this.owner = my;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
