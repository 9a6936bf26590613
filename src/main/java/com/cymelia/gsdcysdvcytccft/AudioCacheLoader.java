package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the app-private file FILENAME into an AudioCacheMap and broadcasts LOADED with it, or
 * ERROR. A file not yet written (first run) loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.cymelia.gsdcysdvcytccft.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        Intent broadcast = new Intent("com.cymelia.gsdcysdvcytccft.AudioCacheLoader.broadcast.LOADED");
        try (FileInputStream fileIn = openFileInput(file);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            map.items.putAll((HashMap<String, CacheItem>) in.readObject());
        } catch (FileNotFoundException e) {
            // first run: nothing saved yet
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            broadcast.setAction("com.cymelia.gsdcysdvcytccft.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cymelia.gsdcysdvcytccft.extra.FILENAME", file);
        broadcast.putExtra("com.cymelia.gsdcysdvcytccft.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
