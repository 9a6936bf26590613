/*
 * Drives Audio289576_PlaylistManager directly with the intents its screen sends and reads the
 * outcome from its broadcasts. run builds an action intent under PREFIX that carries the file
 * name, the four array ids and the save flag under EXTRA keys. It creates a fresh service, calls
 * onHandleIntent on the test thread and returns the newest broadcast. The current playlist is held
 * through static calls and the saved file lives in the app's file directory, so placeholder must
 * set the playlist before any EXPAND.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The podcast screen's manager, driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + name, broadcasts PREFIX + "broadcast." + name, and extras
     * EXTRA + key.
     */
    private static final String PREFIX = "com.cymelia.gsdcysdvcytccft.Audio289576.PlaylistManager.";
    private static final String EXTRA = "com.cymelia.gsdcysdvcytccft.PlaylistManager.extra.";
    private static final String FILENAME = "Audio289576_playlist.json";

    /**
     * getFileStreamPath on this context points at the same file that LOAD reads, as the
     * malformed-file test shows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Audio289576_PlaylistManager manager(Intent intent) {
        // create() runs only onCreate. The tests call onHandleIntent themselves, so the work runs
        // synchronously instead of on the service's worker.
        return Robolectric.buildIntentService(Audio289576_PlaylistManager.class, intent).create().get();
    }

    private Intent run(String action) {
        Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio289576_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio289576_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio289576_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio289576_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager(intent).onHandleIntent(intent);
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Throws IndexOutOfBoundsException if nothing was broadcast, since the index becomes -1.
        return sent.get(sent.size() - 1);
    }

    /** The placeholder the screen hands over before it sends EXPAND. */
    private static void placeholder() {
        // Takes the feed path and screen name and builds the placeholder playlist that EXPAND
        // replaces.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio289576/playlist_772900_703316_289576", "Audio289576");
        Audio289576_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    @Test
    public void loadWithoutSavedFileIsNotLoaded() {
        Intent broadcast = run("LOAD");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
        assertEquals("NOT_FOUND", broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAMalformedFileIsAnError() throws Exception {
        // A lone "{" is not parseable JSON, and it must be reported as ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(context.getFileStreamPath(FILENAME).toPath(), "{".getBytes("UTF-8"));
        Intent broadcast = run("LOAD");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
        assertEquals("ERROR_LOADING", broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheFeedSavesAndLoadsFreshThenStale() throws Exception {
        // The feed server runs only around EXPAND. The finally block stops it even if the
        // assertion fails, which frees the fixed port for later tests.
        StandInServer server = StandInServer.start(StandInServer.port());
        try {
            placeholder();
            assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run("EXPAND").getAction());
        } finally {
            server.stop();
        }
        Playlist expanded = Audio289576_PlaylistManager.getCurrentPlaylist();
        // The expanded feed has three items: the first titled "Episode 1", the second a
        // downloadable URI on port 8765, the third an asset.
        assertEquals(3, expanded.size());
        assertEquals("Episode 1", expanded.getItem(0).title);
        assertEquals("http://localhost:8765/audio/episode2.wav", expanded.getUri(1));
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).isAsset());
        // run returned PLAYLIST_SAVED as the last broadcast, so PLAYLIST_EXPANDED has to be found
        // earlier in the full list.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> (PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(i.getAction())));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run("LOAD").getAction());
        assertEquals(PlaylistStatus.FRESH, Audio289576_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        assertEquals(3, Audio289576_PlaylistManager.getCurrentPlaylist().size());

        File file = context.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Rewinding the saved timestamp by 2 × 86400000 ms, which is two days, turns the file that
        // just loaded as FRESH into one reported STALE.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes("UTF-8"));
        Intent broadcast = run("LOAD");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
        assertEquals("STALE", broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAfterACancelIsReportedCancelledOnce() throws Exception {
        placeholder();
        // This EXPAND carries no extras. CANCEL goes in first through onStartCommand with start id
        // 1, and only then does the expansion run. Exactly one ERROR broadcast and the status
        // CANCELLED_EXPANDING must result.
        Intent expand = new Intent(PREFIX + "action.EXPAND");
        Audio289576_PlaylistManager manager = manager(expand);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.stream().filter(i -> (PREFIX + "broadcast.ERROR").equals(i.getAction())).count());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio289576_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelDuringExpansionEndsItCancelled() throws Exception {
        placeholder();
        Intent expand = new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio289576_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio289576_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio289576_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio289576_track_types);
        Audio289576_PlaylistManager manager = manager(expand);
        // A feed host that accepts the request and never answers holds the expansion open.
        try (ServerSocket feedHost = new ServerSocket(StandInServer.port())) {
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            Socket request = feedHost.accept();
            Intent cancel = new Intent(PREFIX + "action.CANCEL");
            manager.onStartCommand(cancel, 0, 2);
            // The 503 reply and the close release the blocked request so the worker can finish.
            // join waits for it before the last broadcast is read.
            request.getOutputStream().write("HTTP/1.0 503 Unavailable\r\n\r\n".getBytes("UTF-8"));
            request.close();
            worker.join();
        }
        Intent broadcast = lastBroadcast();
        assertEquals(PREFIX + "broadcast.ERROR", broadcast.getAction());
        assertEquals("CANCELLED_EXPANDING", broadcast.getStringExtra(EXTRA + "STATUS"));
    }
}
