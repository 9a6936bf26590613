/*
 * Checks Playlist navigation under each repeat mode and under shuffle. list builds a three-track
 * asset playlist, with the chosen modes set on the expander before expand and build. The tests
 * trace getCurrentIndex through previous and advance, where -1 is the index after running off the
 * end. AdvanceReason tells a track ending apart from a manual skip.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio289572/playlist_772900_703316_289572", "Audio289572");
        expander.repeatMode = repeatMode;
        expander.shuffleMode = shuffleMode;
        String[] files = {"a.wav", "b.wav", "c.wav"};
        return expander.expand(files, files, files, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void repeatOffEndsAfterTheLastTrackAndStopsAtTheFirst() {
        Playlist playlist = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Trace: start at 0, and previous stays at 0 with repeat off. MANUAL then goes to 1 and
        // END_OF_TRACK to 2; another END_OF_TRACK gives -1.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = list(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // With ALL_TRACKS, previous from 0 wraps to 2, and END_OF_TRACK from 2 wraps back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneKeepsTheTrackAtItsEndButMovesOnManually() {
        Playlist playlist = list(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // ONE_TRACK keeps index 0 when the track ends, but a manual advance still moves to 1.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousRetracesIt() {
        Playlist playlist = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Starting from -1, three manual advances must land on three distinct indexes, which the
        // set size of 3 proves. A fourth advance gives -1.
        playlist.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        int last = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(3, played.size());
        assertTrue(playlist.isValidIndex(last));
        // Restoring last, stepping back and then forward must return to last, so the shuffled
        // order is retraced in both directions.
        playlist.setCurrentIndex(last);
        playlist.previous();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
    }
}
