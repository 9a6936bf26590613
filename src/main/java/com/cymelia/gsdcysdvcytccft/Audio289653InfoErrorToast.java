/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner activity as the toast's Context.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289653InfoErrorToast implements Runnable {

	Audio289653InfoErrorToast(Audio289653 audio) {
		this.audio = audio;
	}

	final Audio289653 audio;

	@Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
