/*
 * Runs each request on the IntentService worker thread and writes the map's items with Java object
 * serialization. It reports the outcome by broadcast.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.cymelia.gsdcysdvcytccft.extra.AUDIO_CACHE");
        String result = "com.cymelia.gsdcysdvcytccft.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE overwrites any earlier file. An IOException or a RuntimeException, such as
        // the one a missing AUDIO_CACHE extra causes at map.items, turns the result into ERROR.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(file, MODE_PRIVATE))) {
            out.writeObject(map.items);
        } catch (IOException | RuntimeException e) {
            result = "com.cymelia.gsdcysdvcytccft.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymelia.gsdcysdvcytccft.extra.FILENAME", file);
        // Only the filename travels with the result, so receivers tell saves apart by action and
        // FILENAME.
        sendBroadcast(broadcast);
    }
}
