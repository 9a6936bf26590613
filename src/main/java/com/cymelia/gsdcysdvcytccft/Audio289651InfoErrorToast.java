/*
 * Closes dialog 3 on the captured activity, then shows a long toast saying that track info could
 * not be obtained.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289651InfoErrorToast implements Runnable {
	Audio289651InfoErrorToast(Audio289651 outer) {
		this.outer = outer;
	}
	final Audio289651 outer;
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
