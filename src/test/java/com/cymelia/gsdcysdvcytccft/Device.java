/*
 * Prepares a Robolectric run for screen tests: open sets the device up, starts a screen the way a
 * tap on the home screen does and pumps until nothing is pending, and pump drives the main looper,
 * queued background tasks and started services. The state is static and shared between tests, and
 * StandInServer keeps running across opens until tearDown stops it.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * The device's part of a run under Robolectric: media info for every data source, mounted
 * storage, the stand-in server, the player and cache services bound for real, started services
 * handed to their services, and background tasks run on demand.
 */
final class Device {

    static final String PACKAGE = "com.cymelia.gsdcysdvcytccft";

    /**
     * Rebuilt on every setUp, so each open gives the screen new service instances.
     */
    static AudioService audio;
    static AudioCacheService cache;

    /**
     * AsyncTasks are queued here and run only when pump calls runAll.
     */
    private static final PausedExecutorService tasks = new PausedExecutorService();
    private static StandInServer server;

    private static void setUp() throws Exception {
        // Started once and reused by later opens until tearDown.
        if (server == null)
            server = StandInServer.start(StandInServer.port());
        // Every data source the player opens reports a length of 60000 ms and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric answers a bind by matching the intent, so each intent the app binds with is
        // registered, the two audio ones getting the same AudioService binder.
        bind(new Intent("com.cymelia.gsdcysdvcytccft.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        bind(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio.onBind(null));
        bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
    }

    static void tearDown() {
        if (server != null)
            server.stop();
        server = null;
    }

    private static void bind(Intent intent, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Taps the screen's row on the home screen and builds the screen from the Intent it starts. */
    static Activity open(String screen) throws Exception {
        setUp();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // The screen's activity label, compared with the text of the home rows.
        String title = packageManager.getActivityInfo(new ComponentName(app, PACKAGE + "." + screen), 0).loadLabel(packageManager).toString();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView rows = home.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (title.equals(rows.getItemAtPosition(i).toString()))
                shadowOf(rows).performItemClick(i);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The activity is built from the started intent, so it sees the intent's extras.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        pump();
        return activity;
    }

    /** Runs what is pending on the main looper, in background tasks and in started services until all is quiet. */
    static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = true;
        // Runs at most 100 rounds and stops after the first round in which no task ran and no
        // service intent was delivered.
        for (int round = 0; busy && round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = tasks.runAll() > 0;
            // Each delivered intent sets busy again, so the work it queued gets another round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
                deliver(intent);
        }
    }

    private static void deliver(Intent intent) throws Exception {
        // Robolectric lists the bind intents among the started ones: those are not commands.
        if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                || "com.cymelia.gsdcysdvcytccft.audio.action.START".equals(intent.getAction()))
            return;
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            // AudioService and AudioCacheService commands go to the instances built in setUp, so
            // their state carries over between commands.
            audio.onStartCommand(intent, 0, 1);
        } else if (type == AudioCacheService.class) {
            cache.onStartCommand(intent, 0, 1);
        } else if (IntentService.class.isAssignableFrom(type)) {
            // Any other IntentService is built new, and its protected onHandleIntent is called
            // through reflection on the calling thread.
            IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // Any other service is built new and gets a single start command.
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
    }
}
