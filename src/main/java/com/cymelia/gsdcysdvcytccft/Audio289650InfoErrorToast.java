package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289650InfoErrorToast implements Runnable {

	final com.cymelia.gsdcysdvcytccft.Audio289650 audio;

	Audio289650InfoErrorToast(Audio289650 ctx) {
		audio = ctx;
	}

	@Override
	public final void run() {
		// dispose of the wait dialog here
		audio.removeDialog(3);
		// The wait dialog is closed and a toast is shown instead of the track info dialog.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
	
} // class Audio289650InfoErrorToast
