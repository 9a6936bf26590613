/*
 * When run, removes dialog 3 from the Audio289615 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289615InfoErrorToast implements Runnable
{

	final Audio289615 activity;

	Audio289615InfoErrorToast(Audio289615 audio289615)
	{
		activity = audio289615;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
