/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * obtained.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289666InfoErrorToast implements Runnable
{
	final Audio289666 owner;

	Audio289666InfoErrorToast(Audio289666 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
