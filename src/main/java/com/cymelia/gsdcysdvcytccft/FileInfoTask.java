/*
 * Reads a track's title, artist, album, year and duration on a background thread with a
 * MediaMetadataRetriever. It hands the TrackInfo to the callback on the main thread, or null if
 * reading failed. read and release are static package helpers that work on any retriever.
 */
package com.cymelia.gsdcysdvcytccft;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags and length of a track given by path or by http(s) URL.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http(s) sources use the overload that takes request headers; anything else is
                // opened as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read gives null.
            return null;
        } finally {
            // Released whether reading succeeded or not.
            release(retriever);
        }
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration comes as text in ms, and a missing value gives 0. Inside doInBackground, a
        // non-numeric value ends as null.
        info.duration = duration == null ? 0 : Long.parseLong(duration);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Already released.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
