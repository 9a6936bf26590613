/*
 * Runnable that removes dialog 3 from an Audio289592 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289592InfoErrorToast implements Runnable {
	final Audio289592 outer;

	Audio289592InfoErrorToast(Audio289592 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
