package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

	final class Audio289673InfoErrorToast implements Runnable {
		private final Audio289673 owner;
		
		Audio289673InfoErrorToast(Audio289673 owner) {
			this.owner = owner;
		}

		/*
		 * Remove the info dialog and tell the user that the track info is unavailable.
		 */
		@Override
		public final void run() {
			// Dialog 3 is removed before the toast, so it does not stay on screen behind the
			// message.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
		}
	}
