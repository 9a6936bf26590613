package com.cymelia.gsdcysdvcytccft;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info is unavailable. Dialog 2 is not shown.
 */
final class Audio289577InfoErrorToast implements Runnable {
  final Audio289577 audio; // enclosing activity

  Audio289577InfoErrorToast(final Audio289577 audio) {
    this.audio = audio;
  }

  @Override // java.lang.Runnable
  public final void run() {
            audio.removeDialog(3);
          Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
