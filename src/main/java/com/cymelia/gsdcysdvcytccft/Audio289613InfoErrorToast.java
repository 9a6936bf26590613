/*
 * When run, removes dialog 3 from the Audio289613 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289613InfoErrorToast implements Runnable
{
	final Audio289613 activity;
	
	Audio289613InfoErrorToast(final Audio289613 inactivity)
	{
		activity = inactivity;
	}
	
	@Override public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
