package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289627$19 implements Runnable
{
	final Audio289627 owner;
	
	Audio289627$19(Audio289627 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3, then shows a long toast instead of any track details.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
