/*
 * Dismisses the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio289705 audio;

	AudioTrackInfoErrorRunnable(Audio289705 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
