package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when no track info can be fetched.
 */
final class Audio289586InfoErrorToast implements Runnable {
	Audio289586InfoErrorToast(Audio289586 _Parent) {
		parent = _Parent;
	}

	final Audio289586 parent;

	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
