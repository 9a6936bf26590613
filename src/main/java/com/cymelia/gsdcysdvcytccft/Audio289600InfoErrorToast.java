package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

// Tells the user that no track info could be fetched
final class Audio289600InfoErrorToast implements Runnable {
	final Audio289600 activity;

	Audio289600InfoErrorToast(Audio289600 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
