/*
 * Removes the owner's dialog 3, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289603InfoErrorToast implements Runnable
{
	final Audio289603 owner;
	
	Audio289603InfoErrorToast(Audio289603 audio)
	{
		this.owner = audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
