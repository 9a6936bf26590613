/*
 * Exercises the audio and cache services under Robolectric without real service starts. Each
 * intent the services start is taken from the shadow application and handed straight to
 * onHandleIntent of a freshly built IntentService, and the main looper is idled so posted work and
 * broadcasts land. One test downloads through a local StandInServer and checks the cache, playback
 * and an error state. The other saves the cache map and loads it into a second AudioCacheService.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static final String EXTRA = "com.cymelia.gsdcysdvcytccft.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String type, String... files) {
        return new Playlist.PlaylistExpander("Audio289572/playlist_772900_703316_289572", "Audio289572")
                .expand(files, new String[]{"One", "Two"}, files, new String[]{type, type}).build();
    }

    /**
     * Idles the main looper so queued broadcasts are sent, then walks the recorded broadcasts from
     * newest to oldest and returns the STATE extra of the first STATE_CHANGED it finds. The loop
     * has no lower bound, so if none was recorded get(-1) throws and the test fails.
     */
    private String lastState() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; ; i--)
            if ("com.cymelia.gsdcysdvcytccft.broadcast.STATE_CHANGED".equals(sent.get(i).getAction()))
                return sent.get(i).getStringExtra(EXTRA + "STATE");
    }

    private ServiceController<AudioService> player(Playlist playlist) {
        // Every data source is reported as 60000 ms long with no preparation delay, so the shadow
        // player can prepare any URI, including the local server's.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        controller.get().setPlaylist(playlist);
        return controller;
    }

    /**
     * Sends a DOWNLOAD with the URI and autoplay flag to the cache service, using flags 0 and
     * start id 1. The service intent it starts next is then run synchronously by a new
     * FileDownloader, and idling the looper delivers what that posts.
     */
    private void download(ServiceController<AudioCacheService> cache, String uri, boolean autoPlay) {
        cache.withIntent(new Intent("com.cymelia.gsdcysdvcytccft.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", autoPlay)).startCommand(0, 1);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteFileDownloadsIntoTheCacheAndPlaysAndABadUrlEndsInError() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.port());
        try {
            String base = "http://localhost:" + StandInServer.port();
            AudioService service = player(playlist("url", base + "/audio/remote1.wav", base + "/audio/remote2.wav")).get();
            ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
            download(cache, base + "/audio/remote2.wav", true);
            download(cache, base + "/missing", false);
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getStatus(base + "/audio/remote2.wav"));
            assertTrue(new File(cache.get().getFilePath(base + "/audio/remote2.wav")).exists());
            assertEquals("Playing", lastState());
            assertEquals("Two", service.getNowPlayingText());
            assertFalse(service.isStreaming());
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getStatus(base + "/missing"));
        } finally {
            // Stopped in finally, so a failed assertion still releases the port.
            server.stop();
        }
    }

    @Test
    public void cacheMapSurvivesASaveAndALoad() {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().setDownloaded("http://localhost/a.wav", true);
        first.get().setStatus("http://localhost/a.wav", CacheItem.CacheState.DOWNLOADED);
        // Only asks the service to save under this file name; the save itself is done by the
        // AudioCacheSaver fetched and run by hand below.
        first.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE_INTENT).putExtra(AudioCacheService.FILENAME_EXTRA, "Audio289572_cache.dat")).startCommand(0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // Setting the cache file starts the load, and the next lines take that intent from the
        // shadow app and run it in an AudioCacheLoader.
        second.setCurrentCacheFile("Audio289572_cache.dat");
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isCached("http://localhost/a.wav"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus("http://localhost/a.wav"));
    }
}
