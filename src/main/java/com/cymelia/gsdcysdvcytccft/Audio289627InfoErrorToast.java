/*
 * Runnable that closes dialog 3 of an Audio289627 and shows a long unable-to-get-track-info toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289627InfoErrorToast implements Runnable
{
	final Audio289627 owner;
	
	Audio289627InfoErrorToast(Audio289627 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
