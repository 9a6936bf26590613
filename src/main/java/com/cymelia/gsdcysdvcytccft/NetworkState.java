package com.cymelia.gsdcysdvcytccft;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the audio cache may do now: fetching needs the network, the cached files need external
 * storage (the cache lives in the app's external files folder).
 */
final class NetworkState {

    /** A network connection is up. */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** Cached files can be read: external storage is mounted. */
    static boolean isCacheAllowed() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Downloads can run: a network is up and external storage is writable. */
    static boolean isDownloadAllowed() {
        return isAvailable() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
