/*
 * Runnable that closes dialog 3 on the owning Audio289675 and shows a long toast saying track info
 * could not be obtained.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289675InfoErrorToast implements Runnable
{
	private final Audio289675 owner;
	
	Audio289675InfoErrorToast(Audio289675 param)
	{
		this.owner = param;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
