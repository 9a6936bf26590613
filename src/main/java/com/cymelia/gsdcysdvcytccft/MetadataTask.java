package com.cymelia.gsdcysdvcytccft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page (7.html on the stream's host and port) and
 * reports it as TrackMetadata. A failure reports onError(streamUrl, code) and then the empty
 * metadata: -1 the reply is not a status line, -3 the server gave no page (not HTTP 200, or no
 * body), -2 the request failed (I/O error or timeout). Screens stop asking for -1 and -3.
 */
final class MetadataTask extends TrackInfoTask<String, TrackMetadata> {

    interface DownloadListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onError(String html, int code);
    }

    private final DownloadListener listener;
    private String streamUrl;
    private int errorCode;

    MetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        streamUrl = params[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast v1 serves the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
        if (page.length() == 0) {
            errorCode = -3;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = -1;
        }
        return metadata;
    }

    /**
     * The body holds currentListeners,status,peak,max,unique,bitrate,songTitle; the title may
     * itself contain commas.
     */
    private static TrackMetadata parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] parts = page.substring(start + 6, end).split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(values[0], values[1], values[2], values[3], values[4], values[5],
                parts[6]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(streamUrl, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }
}
