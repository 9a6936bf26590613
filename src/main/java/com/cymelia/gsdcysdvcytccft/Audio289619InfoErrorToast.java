/*
 * Reports a failed track-info lookup on an Audio289619: run removes dialog 3, then shows a long
 * toast using the activity as its Context.
 */
package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

final class Audio289619InfoErrorToast
  implements Runnable
{
  Audio289619InfoErrorToast(Audio289619 paramAudio289619)
  {
    this.audio = paramAudio289619;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio289619 audio;
}
