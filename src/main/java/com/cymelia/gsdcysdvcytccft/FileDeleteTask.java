/*
 * Deletes the first path passed to execute on a background thread and hands File.delete()'s result
 * to the callback on the main thread; any further paths are ignored.
 */
package com.cymelia.gsdcysdvcytccft;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... files) {
        // False when the file is missing or cannot be removed.
        return new File(files[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
