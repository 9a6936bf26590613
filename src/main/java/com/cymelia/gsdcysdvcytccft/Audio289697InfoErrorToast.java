/*
 * Runs as a posted Runnable that removes dialog 3 and then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289697InfoErrorToast  implements Runnable {
	final Audio289697 owner;
	
	Audio289697InfoErrorToast(Audio289697 a) {
	    owner = a;
	}

	@Override
	public final void run() {
	    owner.removeDialog(3);
	    // A duration of 1 is Toast.LENGTH_LONG.
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
	}	
}
