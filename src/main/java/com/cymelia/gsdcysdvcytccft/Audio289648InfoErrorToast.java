/*
 * Runnable that removes the Audio289648 activity's dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289648InfoErrorToast implements Runnable {
	final Audio289648 audio;
	
	Audio289648InfoErrorToast(Audio289648 audioActivity) {
		audio = audioActivity;
	}
	
	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
