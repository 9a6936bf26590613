/*
 * Runnable that closes dialog 3 on the owning Audio289684 and shows a long toast saying track info
 * could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289684InfoErrorToast implements Runnable
{
	final Audio289684 outer;
	Audio289684InfoErrorToast(Audio289684 outer)
	{
		this.outer = outer;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
};
