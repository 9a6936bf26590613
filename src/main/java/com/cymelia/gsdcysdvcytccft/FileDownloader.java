/*
 * onStartCommand runs on the main thread and only records cancels. onHandleIntent then takes
 * queued requests one by one on the worker thread. The two share the cancelled set, which the
 * worker checks between reads. Every broadcast of one request carries its FROM_URI, so receivers
 * can tell concurrent uris apart.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file that is renamed
 * when complete. Broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A cancel is taken
 * in onStartCommand, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.cymelia.gsdcysdvcytccft.FileDownloader.";
    private static final String EXTRA = "com.cymelia.gsdcysdvcytccft.extra.";

    /**
     * Shared by the main thread and the worker, hence the synchronized wrapper; it holds the uris
     * whose download must stop.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the intent is queued, so a running download sees it at its next read.
        if ((intent != null) && (PREFIX + "action.CANCEL").equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are queued too; here they have already done their work.
        if ((intent == null) || (PREFIX + "action.CANCEL").equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Clears a cancel left over from an earlier request for this uri, so it cannot stop this
        // fresh download.
        cancelled.remove(fromUri);
        Intent result = new Intent(PREFIX + "broadcast.DOWNLOADING");
        result.putExtra(EXTRA + "TO_PATH", toPath);
        broadcast(result, fromUri);
        File file = new File(toPath);
        File temp = new File(toPath + ".tmp");
        try {
            // An existing file is reported DOWNLOADED without any request unless OVERWRITE is set.
            if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Any other code fails; for example, 404 gives "HTTP 404 " followed by the uri.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, so "text/html; charset=UTF-8" is checked as
                // "text/html".
                if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim())) {
                    connection.disconnect();
                    throw new IOException("Unacceptable content type " + type + " " + fromUri);
                }
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked once per read of up to 8 KB; remove() both tests the cancel and
                        // clears it.
                        if (cancelled.remove(fromUri)) {
                            temp.delete();
                            broadcast(new Intent(PREFIX + "broadcast.CANCELLED"), fromUri);
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                // The final file appears only when complete, so a partial download never sits at
                // toPath.
                if (!temp.renameTo(file))
                    throw new IOException("Cannot write " + toPath);
            }
            result = new Intent(PREFIX + "broadcast.DOWNLOADED");
            result.putExtra(EXTRA + "TO_PATH", toPath);
            // AUTOPLAY is passed through to the DOWNLOADED broadcast so a receiver can start
            // playback.
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        } catch (IOException | RuntimeException e) {
            // Drops any partial temp file; String.valueOf turns a null message into the text
            // "null".
            temp.delete();
            result = new Intent(PREFIX + "broadcast.ERROR");
            result.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        broadcast(result, fromUri);
    }

    private void broadcast(Intent result, String fromUri) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", fromUri);
        sendBroadcast(result);
    }
}
