/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string in
 * place of track details.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289641InfoErrorToast implements Runnable {
	final Audio289641 owner;

	Audio289641InfoErrorToast(Audio289641 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
