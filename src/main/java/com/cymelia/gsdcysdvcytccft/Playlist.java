package com.cymelia.gsdcysdvcytccft;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A list of tracks with a current index. Positions are list (display) positions; the shuffle
 * mode changes only the play order that advance() and previous() follow. Built only by
 * PlaylistExpander.build() and PlaylistLoader.toPlaylist(Context).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL moves on even under ONE_TRACK; END_OF_TRACK is the player's advance at completion. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** id = the expander's path, name = the class name of the activity that owns the list. */
    public String id, name, folder;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Carried from list to list when a manager expands it; the app sets none of them. */
    public String annotation, creator, image, info;

    private final List<AudioItem> items;
    private int currentIndex;
    private List<Integer> shuffledOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Kept as the step before the playlist comparisons; they need no preparation. */
    public static void reset() {
    }

    /**
     * @return true if a track type in the arrays (a podcast feed) is resolved into tracks at run
     * time, false otherwise or when the arrays are missing.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        try {
            String[] types = context.getResources().getStringArray(trackTypesResId);
            int files = context.getResources().getStringArray(trackFilesResId).length;
            for (int i = 0; (i < types.length) && (i < files); i++) {
                if (AudioItem.TrackType.PODCAST.name().equalsIgnoreCase(types[i])) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        shuffledOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder);
    }

    /** The play order: list order, or the shuffled one (made on first need). */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            return order;
        }
        if ((shuffledOrder == null) || (shuffledOrder.size() != items.size())) {
            shuffle();
        }
        return shuffledOrder;
    }

    /**
     * Moves to the next track in play order. At the end, ALL_TRACKS wraps and the other modes end
     * with no current track (-1). ONE_TRACK keeps the track unless the advance is MANUAL.
     */
    public void advance(AdvanceReason reason) {
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL) && isValidIndex(currentIndex)) {
            return;
        }
        List<Integer> order = playOrder();
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            next = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentIndex = ((next < 0) || order.isEmpty()) ? -1 : order.get(next);
    }

    /** Moves back in play order; at the start ALL_TRACKS wraps to the last, the others stay. */
    public void previous() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position < 0) {
            position = order.size();
        }
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) && !order.isEmpty()) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /** The same playlist, possibly another instance of it: the ids are equal. */
    public boolean matches(Playlist other) {
        return (other != null) && Objects.equals(id, other.id);
    }

    /** The same object, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if ((other == null) || (other.size() != size()) || !other.playOrder().equals(playOrder())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!Objects.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from a screen's track arrays; a podcast entry is replaced by the episodes
     * of its RSS feed, fetched over HTTP. Expansion runs on a manager's worker thread and may be
     * cancelled from the main thread.
     */
    public static class PlaylistExpander {

        public String path, className;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String annotation, creator, image, info;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String path, String name) {
            this.path = path;
            this.className = name;
        }

        /** Adds the tracks of the four index-aligned arrays. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds the tracks; I/O errors end it as failed, so build() returns null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            boolean failed = false;
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.ROOT));
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        expandFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                }
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = (failed || items.isEmpty()) ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.FINISHED;
                }
            }
            return this;
        }

        /** Adds each RSS item with an enclosure as a "url" track. */
        private void expandFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled(); event = parser.next()) {
                    String tag = parser.getName();
                    if ((event == XmlPullParser.START_TAG) && "item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if ((event == XmlPullParser.START_TAG) && (episode != null) && "title".equals(tag)) {
                        episode.title = parser.nextText();
                    } else if ((event == XmlPullParser.START_TAG) && (episode != null) && "description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if ((event == XmlPullParser.START_TAG) && (episode != null) && "enclosure".equals(tag)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** @return the playlist, or null after a failed expansion. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = path;
            playlist.name = className;
            playlist.folder = (path == null) ? null : path.substring(0, Math.max(path.indexOf('/'), 0));
            playlist.source = source;
            playlist.shuffleMode = (shuffleMode == null) ? ShuffleMode.SEQUENTIAL : shuffleMode;
            playlist.repeatMode = (repeatMode == null) ? RepeatMode.OFF : repeatMode;
            playlist.annotation = annotation;
            playlist.creator = creator;
            playlist.image = image;
            playlist.info = info;
            return playlist;
        }

        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON with its save time in app-private storage, and loads it back.
     * A manager cancels it by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time, in ms since the epoch, of the file last loaded. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException if there is no such file; a malformed one fails. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && (state != LoaderState.CANCELLED); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.genre = o.optString("genre", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.currentIndex = json.getInt("currentIndex");
                playlist.annotation = json.optString("annotation", null);
                playlist.creator = json.optString("creator", null);
                playlist.image = json.optString("image", null);
                playlist.info = json.optString("info", null);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("genre", item.genre)
                            .put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("items", items)
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", (playlist.source == null) ? null : playlist.source.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("annotation", playlist.annotation)
                        .put("creator", playlist.creator).put("image", playlist.image).put("info", playlist.info);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** A cancel that arrived meanwhile stands. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
