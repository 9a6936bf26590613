/*
 * Runnable that removes the Audio289647 activity's dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289647InfoErrorToast implements Runnable
{
	final Audio289647 owner;
	
	
	Audio289647InfoErrorToast(Audio289647 owner)
	{
		this.owner = owner;
	}
	
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
