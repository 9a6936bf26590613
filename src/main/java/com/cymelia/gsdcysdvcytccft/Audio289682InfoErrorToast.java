/*
 * Runnable that closes dialog 3 on the owning Audio289682 and shows a long toast saying track info
 * is unavailable.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289682InfoErrorToast implements Runnable
{
	private final Audio289682 activity;
	Audio289682InfoErrorToast(Audio289682 activity)
	{
		this.activity = activity;
	}
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
