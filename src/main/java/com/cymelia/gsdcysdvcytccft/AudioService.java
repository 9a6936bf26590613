package com.cymelia.gsdcysdvcytccft;

import android.content.Intent;
import android.os.IBinder;

/** Placeholder until the services part lands: only the playback states the playlist needs. */
public class AudioService extends android.app.Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
