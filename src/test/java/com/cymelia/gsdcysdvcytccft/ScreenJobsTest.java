/*
 * Exercises the playlist screens' controls, options menu and context menu through Device, which
 * opens a screen by name and whose audio and cache fields the tests query. Nearly every action is
 * followed by Device.pump before its effect is checked, and Device.tearDown runs after each test.
 * The helpers are: play opens a screen and clicks a row; click presses a view by id; contextItem
 * builds a context item from a group and an index; trackInfo selects group 6. Groups used: 2 sets
 * a notification sound, 6 opens track info, 12 downloads, 19 deletes.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The playlist screens' jobs, each tried on the first screen of the batch that has it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    @After
    public void stopServer() {
        Device.tearDown();
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() throws Exception {
        // Plays row 0, then steps through pause, play, next, previous, a seek and stop, checking
        // the player after each.
        Activity screen = play("Audio289572", 0);

        click(screen, R.id.pause);
        assertTrue(Device.audio.isPaused());
        // Pausing must show the play button so it can be clicked next.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(Device.audio.isPlaying());
        click(screen, R.id.next);
        assertEquals(1, Device.audio.getPlaylist().getCurrentIndex());
        click(screen, R.id.prev);
        assertEquals(0, Device.audio.getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); the progress 30000 must become
        // the player position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Device.pump();
        assertEquals(30000, Device.audio.getPosition());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Device.pump();
        assertTrue(Device.audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        Activity screen = Device.open("Audio289572");
        // One click on the repeat indicator must leave the mode at ONE_TRACK, as the assertion
        // after the restart requires.
        click(screen, R.id.indicator_repeat);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.finish();

        // The screen was finished, so this opens a new instance. The modes must come back from
        // what the first instance kept.
        play("Audio289572", 0);

        assertEquals(Playlist.RepeatMode.ONE_TRACK, Device.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Device.audio.getShuffleMode());
    }

    @Test
    public void upLeadsToTheHomeScreen() throws Exception {
        Activity screen = Device.open("Audio289572");

        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP | SINGLE_TOP, with nothing else set, and the screen
        // must finish.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareSendsTheTrackPlaying() throws Exception {
        // Share puts getNowPlayingText into EXTRA_TEXT, so a track must be playing first, which is
        // why play is used instead of open.
        Activity screen = play("Audio289572", 0);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Device.audio.getNowPlayingText()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNoneAndPreferencesOpen() throws Exception {
        Activity screen = Device.open("Audio289572");

        // Nothing has been played, so the no_current_track toast must appear.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        Menu menu = shadowOf(screen).getOptionsMenu();
        // The preferences entry is taken as the last options-menu item, so a later item would
        // break this lookup.
        screen.onOptionsItemSelected(menu.getItem(menu.size() - 1));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setsANotificationSoundThroughThePermissionDialogs() throws Exception {
        Activity screen = Device.open("Audio289572");
        ShadowAppOpsManager appOps = shadowOf(screen.getSystemService(AppOpsManager.class));
        // The write-settings app op starts out refused, so selecting the sound item must go
        // through the permission dialog, whose positive button starts an activity.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        screen.onContextItemSelected(contextItem(2, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.pump();
        // The op is allowed before the result is delivered, as if the user granted it. Then the
        // storage permission result with request code 2 arrives, after which a default
        // notification sound must be set.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        screen.onRequestPermissionsResult(2, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        Device.pump();

        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatusAndHidesMissingTags() throws Exception {
        Activity screen = Device.open("Audio289577");

        AlertDialog stream = trackInfo(screen, 1);
        assertTrue(((TextView) stream.findViewById(R.id.title_text)).getText().toString().contains("Stand-in Song Title"));
        assertEquals(View.VISIBLE, stream.findViewById(R.id.shoutcast_text).getVisibility());
        stream.dismiss();

        AlertDialog asset = trackInfo(screen, 2);
        assertEquals(View.GONE, asset.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // The screen opens the asset afresh: key the tags by the asset's offset, not by the descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // 590 reads the tags in its own listener; 672 passes them on to its stream dialog's filler.
        for (String name : new String[] {"Audio289590", "Audio289672"}) {
            Activity screen = Device.open(name);
            // The key must match the transform above. If this file started at offset 1234, the key
            // would be "asset@1234".
            long offset = screen.getAssets().openFd(name + "/track01.wav").getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");

            AlertDialog info = trackInfo(screen, 0);
            assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Stand-in Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        }
    }

    @Test
    public void downloadsAndDeletesTheRemoteTrack() throws Exception {
        Activity screen = Device.open("Audio289577");
        // Built from the same port the screen downloads from, so getFilePath resolves the same
        // cache file.
        String uri = "http://localhost:" + standin.StandInServer.port() + "/audio/remote1.wav";

        // Group 12 on item 0 must create the cached file, and group 19 must remove it again.
        screen.onContextItemSelected(contextItem(12, 0));
        Device.pump();
        assertTrue(new File(Device.cache.getFilePath(uri)).exists());

        screen.onContextItemSelected(contextItem(19, 0));
        Device.pump();
        assertFalse(new File(Device.cache.getFilePath(uri)).exists());
    }

    @Test
    public void refreshReloadsThePodcastFeed() throws Exception {
        Activity screen = Device.open("Audio289576");

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The EXPAND request is checked with peek before pumping. After the pump, the list must
        // hold the three feed episodes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        Device.pump();

        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Episode 1", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void stopBeforeThePlayerConnectsUnbindsIt() throws Exception {
        Device.open("Audio289572");
        // This second instance only goes through create, start and stop. The test expects stop to
        // leave the number of bound service connections where it was before start.
        ActivityController<Audio289572> screen = Robolectric.buildActivity(Audio289572.class).create();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int bound = app.getBoundServiceConnections().size();

        screen.start().stop();

        assertEquals(bound, app.getBoundServiceConnections().size());
    }

    @Test
    public void aClosedScreenStopsBlinkingItsPausedTime() throws Exception {
        Device.open("Audio289588");
        ActivityController<Audio289588> screen = Robolectric.buildActivity(Audio289588.class).setup();
        Device.pump();
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        Device.pump();
        click(screen.get(), R.id.pause);
        View time = screen.get().findViewById(R.id.time_current);

        // Visibility is recorded once the screen is destroyed; 500 ms later it must not have
        // changed, so no blink outlives the screen.
        screen.pause().stop().destroy();
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void thePausedTimeBlinksUntilPlayingResumes() throws Exception {
        Activity screen = play("Audio289695", 0);
        View time = screen.findViewById(R.id.time_current);

        click(screen, R.id.pause);
        // While paused, the current-time view's visibility must change within 500 ms. After play
        // resumes and 1000 ms pass, it must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        click(screen, R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Opens the named screen, clicks the row at index in its recycler and pumps, so that track is
     * playing before the test goes on.
     */
    private static Activity play(String name, int index) throws Exception {
        Activity screen = Device.open(name);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        Device.pump();
        return screen;
    }

    private static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Device.pump();
    }

    private static MenuItem contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * Group 6 with the row index opens the track-info dialog, which is read back as the latest
     * alert dialog.
     */
    private static AlertDialog trackInfo(Activity screen, int index) throws Exception {
        screen.onContextItemSelected(contextItem(6, index));
        Device.pump();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
