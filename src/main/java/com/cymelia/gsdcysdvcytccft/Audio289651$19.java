package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289651$19 implements Runnable {
	Audio289651$19(Audio289651 this$0) {
		this.outer = this$0;
	}
	final Audio289651 outer;
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
