/*
 * A Runnable that removes dialog 3 from its Audio289690 and shows a long unable-to-get-track-info
 * toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289690InfoErrorToast implements Runnable {

	final Audio289690 audio;
	
	Audio289690InfoErrorToast(Audio289690 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
